package com.wellara.luban.comm.conn.core.handler;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;

/**
 * Keeps the link up: a dropped channel, a pipeline failure (read or write timeout included) and a handshake or
 * login timeout each reconnect through the connection's reconnect strategy. Connection.reconnect does nothing
 * once the connection is shut down.
 */
public class KeepChannelActive implements ConnStateObserver {
    private final Connection connection;
    private final ConnectionConfiguration config;

    public KeepChannelActive(Connection connection, ConnectionConfiguration config) {
        this.connection = connection;
        this.config = config;
    }

    @Override
    public void onChannelInActive() {
        connection.reconnect("channel inactive");
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        connection.reconnect("exception: " + cause);
    }

    @Override
    public void onUserEvent(Object event) {
        if (event instanceof TimeoutEvent && ((TimeoutEvent) event).code <= 1) {
            connection.reconnect("timeout: " + event);
        }
    }
}
