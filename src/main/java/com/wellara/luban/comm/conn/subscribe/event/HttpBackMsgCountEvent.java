package com.wellara.luban.comm.conn.subscribe.event;

/**
 * One fetch of messages over the HTTP backup channel.
 */
public class HttpBackMsgCountEvent {
    public final long cost; // mills
    public final boolean success;
    public final String errorMsg;
    public final int msgCount;

    public HttpBackMsgCountEvent(long cost, boolean success, String errorMsg, int msgCount) {
        this.cost = cost;
        this.success = success;
        this.errorMsg = errorMsg;
        this.msgCount = msgCount;
    }
}
