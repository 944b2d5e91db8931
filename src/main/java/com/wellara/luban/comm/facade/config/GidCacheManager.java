/*
 * Caches one string per user id in the preferences file "Connection_Gid_Store", under keys built
 * as "conn_gid-" plus the id; uid 42 uses "conn_gid-42". A missing key returns null. The
 * preferences are opened lazily on first use rather than at class load.
 */
package com.wellara.luban.comm.facade.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.ConfigurationManager;

public class GidCacheManager {

    private static final GidStore gidStore = new GidStore("conn_gid", null);

    /**
     * gid must be non-null because equals is called on it; an equal stored value skips the write.
     */
    public static void updateGid(long uid, String gid) {
        if (!gid.equals(gidStore.get(uid))) {
            gidStore.set(uid, gid);
        }
    }

    public static String getGid(long uid) {
        return gidStore.get(uid);
    }

    public static void cleanCache() {
        gidStore.clearCache();
    }

    public static class GidStore {
        private static final String DEFAULT_NAME = "Connection_Gid_Store";

        /**
         * volatile, so the double-checked creation in prepare publishes a fully set field to other
         * threads.
         */
        private volatile SharedPreferences pref;
        private final String key;
        private final String defaultValue;

        public GidStore(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        private void prepare() {
            if (this.pref == null) {
                synchronized (this) {
                    if (this.pref == null) {
                        this.pref = ConfigurationManager.getAppContext().getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
                    }
                }
            }
        }

        public void set(long uid, String gid) {
            this.prepare();
            // commit writes synchronously, so the value is on disk when set returns.
            this.pref.edit().putString(this.getKey(uid), gid).commit();
        }

        public String get(long uid) {
            this.prepare();
            return this.pref.getString(this.getKey(uid), this.defaultValue);
        }

        private String getKey(long uid) {
            return this.key + "-" + uid;
        }

        public void clearCache() {
            this.prepare();
            this.pref.edit().clear().commit();
        }
    }
}
