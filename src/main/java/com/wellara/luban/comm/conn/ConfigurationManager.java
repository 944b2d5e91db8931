package com.wellara.luban.comm.conn;

import android.content.Context;

/**
 * Holds the application context and the connection configuration for the whole library.
 * init first, then configure; both before any connection is made.
 */
public final class ConfigurationManager {
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private volatile Context appContext;
    private volatile ConnectionConfiguration config;

    private ConfigurationManager() {
    }

    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public void configure(ConnectionConfiguration configuration) {
        config = configuration;
    }

    /**
     * Null until configure.
     */
    public static ConnectionConfiguration getConfig() {
        return INSTANCE.config;
    }

    /**
     * Null until init.
     */
    public static Context getAppContext() {
        return INSTANCE.appContext;
    }
}
