package com.wellara.luban.comm.conn.conn;

import com.wellara.luban.comm.conn.core.ConnStateObserver;

import java.util.List;

public interface ConnFactory {
    /**
     * @param connStateObservers observers to register on the new connection; may be null
     */
    Connection create(List<ConnStateObserver> connStateObservers);
}
