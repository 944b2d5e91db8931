package com.wellara.luban.comm.conn.core.handler.heartbeat;

/**
 * A heartbeat reply arrived, rtt ms after its request went out.
 */
public class HeartbeatEvent {
    public final long rtt;

    public HeartbeatEvent(long rtt) {
        this.rtt = rtt;
    }

    @Override
    public String toString() {
        return "HeartbeatEvent{rtt=" + rtt + '}';
    }
}
