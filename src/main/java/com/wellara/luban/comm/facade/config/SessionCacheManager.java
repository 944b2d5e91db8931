/*
 * Keeps one integer session value under the key "session" in the preferences file
 * "Connection_Session". A value of 0 is both the default and the value treated as no session.
 */
package com.wellara.luban.comm.facade.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.ConfigurationManager;

public class SessionCacheManager {

    public static final SessionStore sessionStore = new SessionStore(ConfigurationManager.getAppContext(), "session", 0);

    public static void updateSession(int session) {
        // Zero is never written, but negative values are, and an unchanged value skips the write.
        if (session != 0 && sessionStore.get() != session) {
            sessionStore.set(session);
        }
    }

    public static int getSession() {
        return sessionStore.get();
    }

    public static void cleanCache() {
        // Clearing the file makes getSession return 0 again.
        sessionStore.clearCache();
    }

    public static class SessionStore {
        private static final String DEFAULT_NAME = "Connection_Session";

        private final SharedPreferences pref;
        private final String key;
        private final int defaultValue;

        public SessionStore(Context context, String key, int defaultValue) {
            this.pref = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public void set(int value) {
            // apply makes the value visible to get at once and writes it to disk in the
            // background.
            this.pref.edit().putInt(this.key, value).apply();
        }

        public int get() {
            return this.pref.getInt(this.key, this.defaultValue);
        }

        public void clearCache() {
            this.pref.edit().clear().commit();
        }
    }
}
