/*
 * A KeyStore that marks keys as present for a number of seconds, persisted in an MMKV store named
 * per instance and per process. put stores "recordTime:survivalTime" and schedules removal on the
 * supplied scheduler. contain checks presence only, so expiry relies on that scheduled removal
 * having run. The store opens lazily in initIfNeed, which every public method calls. After the
 * store opens, a recovery pass on the scheduler re-arms timers for stored keys and removes those
 * already expired.
 */
package com.wellara.luban.comm.utils.storage.keystore;

import android.content.Context;
import android.text.TextUtils;

import com.meelive.ingkee.tracker.utils.MMKVHelper;
import com.meelive.ingkee.tracker.utils.ProcessUtils;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 带有保存时间的 Key 存储。
 *
 */

public class AgedKeyStore implements KeyStore {

    private static final String STORE_ID = "lb-comm-aged-store";

    /**
     * Incremented by every constructor, which keeps its value as the instance's own id for the
     * store name.
     */
    private static long id;
    /**
     * Forms part of the store name, e.g. the second instance in process "main" uses
     * "lb-comm-aged-store-2-main". Keys from a previous run are recovered only when an instance
     * gets the same id again.
     */
    private final long mId;
    /**
     * Static, so the process name is resolved once and reused by every instance.
     */
    private static String mProcessName;

    private final Context mAppContext;

    private final ScheduledExecutorService mScheduler;

    /**
     * Volatile for the double-checked open in initIfNeed.
     */
    private volatile MMKV mStore;

    public AgedKeyStore(Context context, ScheduledExecutorService scheduler) {
        Context appContext = context.getApplicationContext();
        mAppContext = appContext != null ? appContext : context;
        mScheduler = scheduler;
        id += 1;
        mId = id;
    }

    private static class StoreItem {
        private long recordTime;
        private final long survivalTime;
        private final String key;

        private StoreItem(String key, long survivalTime) {
            this.key = key;
            this.survivalTime = survivalTime;
        }

        /**
         * Stamps the current time on each call, e.g. recordTime 5000 with survivalTime 60 yields
         * "5000:60".
         */
        private String getValue() {
            this.recordTime = System.currentTimeMillis();
            return recordTime + ":" + survivalTime;
        }

        /**
         * Returns null unless the value has exactly two numeric parts; recovery deletes such
         * entries.
         */
        private static StoreItem from(String key, String s) {
            String[] array = s.split(":");
            if (array.length != 2) {
                return null;
            }

            try {
                long recordTime = Long.parseLong(array[0]);
                long survivalTime = Long.parseLong(array[1]);
                StoreItem storeItem = new StoreItem(key, survivalTime);
                storeItem.recordTime = recordTime;
                return storeItem;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public void initIfNeed() {
        if (mStore != null) return;

        // Only the thread that opened the store sets this, so recovery is submitted once and
        // outside the lock.
        boolean finish = false;
        synchronized (this) {
            if (mStore == null) {
                String processName = mProcessName;
                if (processName == null) {
                    processName = ProcessUtils.getCurrentProcessName(mAppContext);
                    mProcessName = processName;
                }
                MMKVHelper.initMMKVIfNeed(mAppContext);
                String storeId = STORE_ID + "-" + mId + "-" + processName;
                mStore = MMKV.mmkvWithID(storeId, MMKV.SINGLE_PROCESS_MODE);
                finish = true;
            }
        }

        if (finish) {
            // -- 将未被清理的 key 恢复旧的状态。
            mScheduler.submit(() -> {
                recoverWatchingAgedKey(mStore);
            });
            // --
        }
    }

    private void recoverWatchingAgedKey(MMKV store) {
        String[] keys = store.allKeys();
        if (keys == null || keys.length <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        for (String key : keys) {
            if (key == null) {
                continue;
            }

            String value = store.decodeString(key);
            if (TextUtils.isEmpty(value)) {
                store.removeValueForKey(key);
                continue;
            }

            StoreItem storeItem = StoreItem.from(key, value);
            if (storeItem == null) {
                store.removeValueForKey(key);
                continue;
            }

            long recordTime = storeItem.recordTime;
            // survivalTime is in seconds. For example, recorded at 10000 ms with 60 s gives expiry
            // 70000. At now 40500 the remainder 29500 ms becomes (29500+999)/1000 = 30 s.
            long expireTime = recordTime + 1000 * storeItem.survivalTime;

            if (now < recordTime) {
                // 系统的时间早于记录的时间，则以记录的时间为准。
                watchAgedKey(key, storeItem.survivalTime);
            } else if (now < expireTime) {
                // 以当前的时间为准。剩余毫秒数换算为秒（向上取整）。
                watchAgedKey(key, (expireTime - now + 999) / 1000);
            } else {
                // 已经过期了，移除。
                remove(key);
            }
        }
    }

    /**
     * after is in seconds.
     */
    private void watchAgedKey(String key, long after) {
        // The key goes only if it still holds the value it had now; a later put renews it.
        final String value = mStore.decodeString(key);
        // The task reads mStore when it fires, after initIfNeed has already set it.
        mScheduler.schedule(() -> {
            if (TextUtils.equals(value, mStore.decodeString(key))) {
                remove(key);
            }
        }, after, TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, long survivalTime) {
        initIfNeed();
        // A local copy of the volatile field, so one method call sees a single store.
        MMKV store = mStore;
        if (store != null) {
            StoreItem item = new StoreItem(key, survivalTime);
            store.encode(item.key, item.getValue());
            // An earlier timer for the same key still fires, but leaves the renewed key alone.
            watchAgedKey(item.key, item.survivalTime);
        }
    }

    @Override
    public boolean contain(String key) {
        initIfNeed();
        MMKV store = mStore;
        // Does not compare ages; a key stays present until its timer removes it or clear runs.
        return store != null && store.contains(key);
    }

    @Override
    public void remove(String key) {
        initIfNeed();
        MMKV store = mStore;
        if (store != null && store.contains(key)) {
            store.removeValueForKey(key);
        }
    }

    @Override
    public void clear() {
        initIfNeed();
        MMKV store = mStore;
        if (store != null) {
            // Any timers still pending later find no value, and remove then does nothing for those
            // keys.
            store.clearAll();
        }
    }


}
