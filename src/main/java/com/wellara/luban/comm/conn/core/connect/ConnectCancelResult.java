/*
 * Records one address's connect attempt that was cancelled, with the milliseconds since the round
 * started.
 */
package com.wellara.luban.comm.conn.core.connect;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

public class ConnectCancelResult {
    public final ConnSocketAddress address;
    /**
     * Measured from the start of the whole round, not from this address's own connect.
     */
    public final long cost; // mills

    public ConnectCancelResult(ConnSocketAddress address, long cost) {
        this.address = address;
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "ConnectCancelResult{address=" + address + ", cost=" + cost + '}';
    }
}
