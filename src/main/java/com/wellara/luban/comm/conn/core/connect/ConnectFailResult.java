/*
 * Records one address's failed connect attempt, with its cause and the milliseconds since the
 * round started.
 */
package com.wellara.luban.comm.conn.core.connect;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

public class ConnectFailResult {
    public final ConnSocketAddress address;
    /**
     * For a failure found before any socket is opened, this holds NoNetWorkException or
     * InvalidConnAddressException with the empty address.
     */
    public final Throwable cause;
    public final long cost; // mills

    public ConnectFailResult(ConnSocketAddress address, Throwable cause, long cost) {
        this.address = address;
        this.cause = cause;
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "ConnectFailResult{address=" + address + ", cause=" + cause + ", cost=" + cost + '}';
    }
}
