/*
 * Persists two QoS message timings as longs: a cache timeout and an acknowledgement interval, each
 * with an int default taken from ConnectionConfiguration. Both stores open the same preferences
 * file, "Qos_Msg_Timeout_Store", under different keys. The update methods write only positive
 * values that differ from what get currently returns, which may be the default.
 */
package com.wellara.luban.comm.facade.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;

public class QosMsgConfigManager {
    private static final QosMsgTimeoutStore qosMsgTimeoutStore = new QosMsgTimeoutStore(ConfigurationManager.getAppContext(), ConnectionConfiguration.DEFAULT_QOS_MSG_CACHE_TIMEOUT);
    private static final QosMsgAckIntervalStore qosMsgAckIntervalStore = new QosMsgAckIntervalStore(ConfigurationManager.getAppContext(), ConnectionConfiguration.DEFAULT_QOS_MSG_ACK_INTERVAL);

    public static void updateCacheTimeout(long cacheTimeout) {
        // No upper bound applies here, unlike the connection timings, so any positive long is
        // stored.
        if (cacheTimeout > 0 && getCacheTimeout() != cacheTimeout) {
            qosMsgTimeoutStore.set(cacheTimeout);
        }
    }

    public static void updateQosAckInterval(long qosAckInterval) {
        if (qosAckInterval > 0 && getQosAckInterval() != qosAckInterval) {
            qosMsgAckIntervalStore.set(qosAckInterval);
        }
    }

    public static long getQosAckInterval() {
        return qosMsgAckIntervalStore.get();
    }

    public static long getCacheTimeout() {
        return qosMsgTimeoutStore.get();
    }

    /**
     * Because the file is shared, clearing through the timeout store also removes the ack
     * interval, and both read back as defaults.
     */
    public static void cleanCache() {
        qosMsgTimeoutStore.clearCache();
    }

    public static class QosMsgAckIntervalStore {
        private static final String DEFAULT_NAME = "Qos_Msg_Timeout_Store";
        private static final String KEY_ACK_INTERVAL = "qos_ack_interval";

        private final SharedPreferences pref;
        private final String key = KEY_ACK_INTERVAL;
        private final int defaultValue;

        public QosMsgAckIntervalStore(Context context, int defaultValue) {
            this.pref = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
            this.defaultValue = defaultValue;
        }

        public void set(long value) {
            // apply makes the value visible to get at once and saves it to disk in the background.
            this.pref.edit().putLong(this.key, value).apply();
        }

        public long get() {
            // The int default widens to long and is returned whenever the key is absent.
            return this.pref.getLong(this.key, this.defaultValue);
        }

        public void clearCache() {
            this.pref.edit().clear().commit();
        }
    }

    public static class QosMsgTimeoutStore {
        private static final String DEFAULT_NAME = "Qos_Msg_Timeout_Store";
        private static final String KEY_CACHE_TIMEOUT = "cache_timeout";

        private final SharedPreferences pref;
        private final String key = KEY_CACHE_TIMEOUT;
        private final int defaultValue;

        public QosMsgTimeoutStore(Context context, int defaultValue) {
            this.pref = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
            this.defaultValue = defaultValue;
        }

        public void set(long value) {
            this.pref.edit().putLong(this.key, value).apply();
        }

        public long get() {
            // This store uses the same file as the ack interval store, keyed by cache_timeout.
            return this.pref.getLong(this.key, this.defaultValue);
        }

        public void clearCache() {
            this.pref.edit().clear().commit();
        }
    }
}
