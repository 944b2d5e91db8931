package com.wellara.luban.comm.conn.core.time;

/**
 * A step got no answer in time. Codes: 0 handshake, 1 login, 2 subscribe, 4 logout.
 */
public class TimeoutEvent {
    public final int code;
    public final long timeoutInMills;

    public TimeoutEvent(int code, long timeoutInMills) {
        this.code = code;
        this.timeoutInMills = timeoutInMills;
    }

    @Override
    public String toString() {
        return "TimeoutEvent{code=" + code + ", timeoutInMills=" + timeoutInMills + '}';
    }
}
