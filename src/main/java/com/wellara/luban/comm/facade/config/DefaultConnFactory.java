package com.wellara.luban.comm.facade.config;

import com.wellara.luban.comm.conn.conn.ConnFactory;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.connect.ParallelConnectStrategy;

import java.util.List;

/**
 * Makes a Connection with the given observers; it connects to several addresses at once when
 * supportParallelConnect, else one at a time (Connection's SimpleConnectStrategy).
 */
public class DefaultConnFactory implements ConnFactory {
    private final boolean supportParallelConnect;

    public DefaultConnFactory(boolean supportParallelConnect) {
        this.supportParallelConnect = supportParallelConnect;
    }

    @Override
    public Connection create(List<ConnStateObserver> connStateObservers) {
        Connection connection = new Connection();
        if (supportParallelConnect) {
            connection.setConnectStrategy(new ParallelConnectStrategy());
        }
        if (connStateObservers != null) {
            for (ConnStateObserver observer : connStateObservers) {
                connection.registerConnStateObserver(observer);
            }
        }
        return connection;
    }
}
