package com.wellara.luban.comm.conn.core.connect;

import com.wellara.luban.comm.conn.conn.Connection;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

/**
 * How a Connection picks addresses and builds its channel; reports through the connection's onConnect* calls.
 */
public interface ConnectStrategy {
    void connect(Bootstrap bootstrap, Connection connection);

    boolean isConnecting();

    /**
     * Stops a pending attempt and closes the channel.
     */
    void cancelConnect();

    /**
     * The connected channel while it is active, else null.
     */
    Channel getActiveChannel();
}
