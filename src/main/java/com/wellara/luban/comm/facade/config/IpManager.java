/*
 * Persists the list of connection addresses and serves it back, caching the last list in memory. A
 * save splits the list by type: ConnSocketAddressV6 entries are stored as JSON and
 * ConnSocketAddressV4 entries as a semicolon-separated string, each under its own key in the
 * "connection" preferences file. Each key is rewritten only when its text changes. A load returns
 * the cached list, or rebuilds it from storage with the IPv6 entries ahead of the IPv4 ones.
 * Clearing wipes the file and the cache together.
 */
package com.wellara.luban.comm.facade.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV6;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.meelive.ingkee.json.Jsons;

import java.util.ArrayList;
import java.util.List;

public class IpManager {
    private static final String TAG = "IpManager";

    private static final ConnAddressStore hostStore = new ConnAddressStore(ConfigurationManager.getAppContext());

    /**
     * 描述  更新用户链接连接地址
     */
    public static void updateUaRemoteHost(List<ConnSocketAddress> host) {
        // A null or empty list is ignored, so storage is never overwritten with nothing.
        if (host == null || host.size() < 1) return;
        ConnLog.i(TAG, "更新用户链接地址 host: " + host.toString());
        hostStore.save(host);
    }

    public static List<ConnSocketAddress> address() {
        List<ConnSocketAddress> list = hostStore.load();
        // The list is returned even when empty; emptiness only logs a warning.
        if (list == null || list.size() < 1) ConnLog.w(TAG, "用户链接地址为空，未获取到地址");
        return list;
    }

    public static void cleanCache() {
        hostStore.cleanCache();
    }

    public static class ConnAddressStore {
        private static final String DEFAULT_NAME = "connection";

        private static final String KEY_ADDRESS_V6 = "ConnectionV6";
        private static final String KEY_ADDRESS_V4 = "Connection";

        private final SharedPreferences innerStore;
        /**
         * Guarded by this. Once saved or loaded, it holds the list itself rather than a copy.
         */
        private List<ConnSocketAddress> addressList;

        ConnAddressStore(Context context) {
            this.innerStore = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
        }

        public void save(List<ConnSocketAddress> host) {
            synchronized (this) {
                // The list is cached before the disk writes, so a load made during the writes
                // already sees it.
                this.addressList = host;
            }
            this.writeConnSocketAddressesV6(host);
            this.writeConnSocketAddressesV4(host);
        }

        public List<ConnSocketAddress> load() {
            synchronized (this) {
                if (this.addressList != null) return this.addressList;
            }
            List<ConnSocketAddress> temp = new ArrayList<>();
            List<ConnSocketAddress> ipV4BackupList = loadConnSocketAddressesV4();
            List<ConnSocketAddress> ipV6BackupList = loadConnSocketAddressesV6();
            // Both loaders return null for no entries. An empty result is still cached, so later
            // loads skip storage until save or cleanCache.
            if (ipV6BackupList != null && !ipV6BackupList.isEmpty()) {
                temp.addAll(ipV6BackupList);
            }
            if (ipV4BackupList != null && !ipV4BackupList.isEmpty()) {
                temp.addAll(ipV4BackupList);
            }
            synchronized (this) {
                // A save made while storage was read wins over what was read.
                if (this.addressList == null) this.addressList = temp;
                return this.addressList;
            }
        }

        private void writeConnSocketAddressesV6(List<ConnSocketAddress> addrs) {
            List<ConnSocketAddressV6> temp = new ArrayList<>();
            for (ConnSocketAddress addr : addrs) {
                // Only ConnSocketAddressV6 entries go into the JSON, so an all-IPv4 list stores an
                // empty list's JSON.
                if (addr instanceof ConnSocketAddressV6) {
                    temp.add((ConnSocketAddressV6) addr);
                }
            }
            String newAddr = Jsons.toJson(temp);
            String origin = this.innerStore.getString(KEY_ADDRESS_V6, "");
            if (!origin.equals(newAddr)) {
                this.innerStore.edit().putString(KEY_ADDRESS_V6, newAddr).apply();
            }
        }

        private void writeConnSocketAddressesV4(List<ConnSocketAddress> addrs) {
            StringBuilder builder = new StringBuilder();
            for (ConnSocketAddress addr : addrs) {
                if (addr instanceof ConnSocketAddressV4) {
                    // Each IPv4 entry is written with toString and a trailing ';', which the
                    // loader splits on again.
                    builder.append(addr.toString()).append(";");
                }
            }
            String newAddr = builder.toString();
            String origin = this.innerStore.getString(KEY_ADDRESS_V4, "");
            if (!origin.equals(newAddr)) {
                this.innerStore.edit().putString(KEY_ADDRESS_V4, newAddr).apply();
            }
        }

        private List<ConnSocketAddress> loadConnSocketAddressesV6() {
            // Entries are read back as ConnSocketAddress, per the TypeToken, and a null or empty
            // result becomes null.
            List<ConnSocketAddress> addressList = Jsons.fromJson(this.innerStore.getString(KEY_ADDRESS_V6, ""), new TypeToken<ArrayList<ConnSocketAddress>>() {
            }.getType());
            if (addressList == null || addressList.isEmpty()) {
                return null;
            }
            return new ArrayList<>(addressList);
        }

        private List<ConnSocketAddress> loadConnSocketAddressesV4() {
            String sockets = this.innerStore.getString(KEY_ADDRESS_V4, "");
            String[] socketArray = sockets.split(";");
            List<ConnSocketAddress> addressList = null;
            for (String socket : socketArray) {
                // An empty stored string splits into one empty piece, which is skipped here.
                if (TextUtils.isEmpty(socket)) continue;
                String[] pair = socket.split(":");
                // Pieces lacking a port are skipped before the list is created.
                if (pair.length < 2) continue;
                if (addressList == null) {
                    addressList = new ArrayList<>();
                }
                try {
                    int port = Integer.parseInt(pair[1]);
                    long weight = 0;
                    if (pair.length >= 3)
                        weight = Long.parseLong(pair[2]);
                    addressList.add(new ConnSocketAddress(pair[0], port, weight));
                } catch (NumberFormatException e) {
                    // A bad number drops only that entry; the log shows the whole stored string.
                    ConnLog.w(TAG, "addressV4 parse failed: " + sockets);
                }
            }
            return addressList;
        }

        public void cleanCache() {
            // commit clears the file synchronously before the cache is dropped, so the next load
            // reads an empty store and caches an empty list.
            this.innerStore.edit().clear().commit();
            synchronized (this) { this.addressList = null; }
        }
    }
}
