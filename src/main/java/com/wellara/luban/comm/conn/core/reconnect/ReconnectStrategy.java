package com.wellara.luban.comm.conn.core.reconnect;

import com.wellara.luban.comm.conn.conn.Connection;

public interface ReconnectStrategy {
    void init(Connection connection);

    /**
     * Schedules a new connect of the connection given to init.
     */
    void reconnect(String reason);
}
