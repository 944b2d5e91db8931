/*
 * Reconnect strategy driven by a Backoff on the config's executor. Each reconnect call schedules
 * createConnect after the current delay; a login success resets the delay and shutdown cancels a
 * pending attempt.
 */
package com.wellara.luban.comm.conn.core.reconnect;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.time.Backoff;

/**
 * Reconnects through a Backoff on the config's executor; a successful login resets the delay, shutdown drops a
 * pending reconnect.
 */
public class BackoffReconnect implements ReconnectStrategy, ConnStateObserver {
    private final ConnectionConfiguration config;
    private final Backoff backoff;
    /**
     * Set by init, which must come before reconnect.
     */
    private Connection connection;

    public BackoffReconnect(ConnectionConfiguration config, int startDelayInMills, float multiplier, int maxDelayInMills) {
        this.config = config;
        this.backoff = new Backoff(startDelayInMills, multiplier, maxDelayInMills);
    }

    @Override
    public void init(Connection connection) {
        this.connection = connection;
        // Registering lets this object receive the login and shutdown callbacks below.
        connection.registerConnStateObserver(this);
    }

    @Override
    public void reconnect(String reason) {
        // createConnect runs later on the executor, with the reason prefixed for logs.
        backoff.retry(config.executorService(), () -> connection.createConnect("reconnect: " + reason));
    }

    @Override
    public void onLoginSuccess(long uid) {
        backoff.reset();
    }

    @Override
    public void onShutdown() {
        backoff.cancelRetry();
    }
}
