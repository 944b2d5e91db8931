/*
 * Immutable record of one subscribe or unsubscribe reply, with success derived from the result
 * code and cost in milliseconds from send to reply.
 */
package com.wellara.luban.comm.conn.subscribe.event;

import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * The reply to a subscribe or unsubscribe (action is Subscriber.ACTION_*).
 */
public class SubscribeResultEvent {
    public final int action;
    public final String topic;
    public final boolean success;
    public final UInt16 resCode;
    public final long cost; // mills

    public SubscribeResultEvent(int action, String topic, UInt16 resCode, long cost) {
        this.action = action;
        this.topic = topic;
        // Worked out once here from resCode, so success and resCode always agree.
        this.success = ResCode.SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.cost = cost;
    }

    @Override
    public String toString() {
        // cost is left out of the printed form.
        return "SubscribeResultEvent{action=" + action + ", topic=" + topic + ", success=" + success + ", resCode=" + resCode + '}';
    }
}
