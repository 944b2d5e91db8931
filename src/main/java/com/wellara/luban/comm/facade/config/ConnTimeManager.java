/*
 * Keeps connection timing values in the private preferences file "Connection_Time", one integer
 * key per setting, each falling back to a built-in default. All stores share one validator
 * accepting 1 to 100, applied both on write and on read, so an out-of-range value is never saved
 * and a bad stored value reads as the default. updateTimeout pushes incoming values into the
 * stores. All stores are created when the class loads, and each constructor calls
 * getSharedPreferences on the app context, so that context must be non-null by then.
 */
package com.wellara.luban.comm.facade.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.ConfigurationManager;

import xin.banana.base.Predicate;

public class ConnTimeManager {
    /**
     * Range check is 0 < v <= 100, and the default of 100 for HttpBackReadTimeout sits exactly on
     * the upper bound.
     */
    private static final Predicate<Integer> Validator = (v) -> v > 0 && v <= 100;

    public static final ConnectionTimeStore ConnectTimeout = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "connect", 10, Validator);
    public static final ConnectionTimeStore HandshakeTimeout = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "handshake", 10, Validator);
    public static final ConnectionTimeStore LoginTimeout = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "login", 10, Validator);
    public static final ConnectionTimeStore HeartbeatInterval = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "heartbeat-interval", 10, Validator);
    public static final ConnectionTimeStore SubscribeTimeout = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "subscribe", 10, Validator);

    public static final ConnectionTimeStore HttpBackConnTimeout = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "http_back_conn_timeout", 5, Validator);
    public static final ConnectionTimeStore HttpBackReadTimeout = new ConnectionTimeStore(ConfigurationManager.getAppContext(), "http_back_read_timeout", 100, Validator);

    /**
     * Zero or negative arguments mean leave that setting alone. A positive value above 100 passes
     * the check here but set drops it: connectTimeout 150 leaves the stored value, or the default
     * 10, in place.
     */
    public static void updateTimeout(int heartbeatInterval, int connectTimeout, int handshakeTimeout, int loginTimeout,
                                     int subscribeTimeout, int httpBackConnTimeout, int httpBackReadTimeout) {
        if (heartbeatInterval > 0 && HeartbeatInterval.get() != heartbeatInterval) {
            HeartbeatInterval.set(heartbeatInterval);
        }
        if (connectTimeout > 0 && ConnectTimeout.get() != connectTimeout) {
            ConnectTimeout.set(connectTimeout);
        }
        if (handshakeTimeout > 0 && HandshakeTimeout.get() != handshakeTimeout) {
            HandshakeTimeout.set(handshakeTimeout);
        }
        if (loginTimeout > 0 && LoginTimeout.get() != loginTimeout) {
            LoginTimeout.set(loginTimeout);
        }
        if (subscribeTimeout > 0 && SubscribeTimeout.get() != subscribeTimeout) {
            SubscribeTimeout.set(subscribeTimeout);
        }
        if (httpBackConnTimeout > 0 && HttpBackConnTimeout.get() != httpBackConnTimeout) {
            HttpBackConnTimeout.set(httpBackConnTimeout);
        }
        if (httpBackReadTimeout > 0 && HttpBackReadTimeout.get() != httpBackReadTimeout) {
            HttpBackReadTimeout.set(httpBackReadTimeout);
        }
    }

    /**
     * All stores share one preferences file, so clearing through ConnectTimeout wipes every
     * timing, and each then reads back as its default.
     */
    public static void cleanCache() {
        ConnectTimeout.clearCache();
    }


    public static class ConnectionTimeStore {
        private static final String DEFAULT_NAME = "Connection_Time";

        private final SharedPreferences pref;
        private final String key;
        private final int defaultValue;
        private final Predicate<Integer> validator;

        public ConnectionTimeStore(Context context, String key, int defaultValue, Predicate<Integer> validator) {
            this.pref = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
            this.key = key;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public void set(int value) {
            if (!this.validator.test(value)) return;
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            this.pref.edit().putInt(this.key, value).apply();
        }

        public int get() {
            int data = this.pref.getInt(this.key, this.defaultValue);
            // A stored value that fails the validator, such as 0, is replaced by the default
            // rather than returned.
            if (!this.validator.test(data)) return this.defaultValue;
            return data;
        }

        public void clearCache() {
            this.pref.edit().clear().commit();
        }
    }
}
