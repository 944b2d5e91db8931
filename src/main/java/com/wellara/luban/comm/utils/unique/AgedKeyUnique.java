package com.wellara.luban.comm.utils.unique;

import com.wellara.luban.comm.utils.storage.keystore.KeyStore;

/**
 * Tells keys already seen from new ones, each key kept for its survival time (seconds).
 */
public class AgedKeyUnique {
    // 首次记录的默认存活时间, 秒
    private static final long DEFAULT_SURVIVAL_IN_SEC = 10 * 60;
    private final KeyStore store;

    public AgedKeyUnique(KeyStore store) {
        this.store = store;
    }

    /**
     * True when the key is kept already; otherwise records it for the default time and gives false.
     */
    public synchronized boolean isDuplicatedThenRecord(String key) {
        if (store.contain(key)) {
            return true;
        }
        store.put(key, DEFAULT_SURVIVAL_IN_SEC);
        return false;
    }

    public synchronized void record(String key, long survivalInSec) {
        store.put(key, survivalInSec);
    }

    public synchronized void clear() {
        store.clear();
    }
}
