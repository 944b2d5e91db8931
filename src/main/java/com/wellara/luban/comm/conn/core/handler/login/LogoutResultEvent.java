/*
 * Immutable result of a logout response. success is worked out once, in the constructor, by
 * comparing the result code with ResCode.SUCCESS. cost is the elapsed time in milliseconds, and it
 * is 0 when the two-argument constructor is used.
 */
package com.wellara.luban.comm.conn.core.handler.login;

import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.uint.UInt16;

public class LogoutResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    public final String text;
    public final long cost; // mills

    public LogoutResultEvent(String text, UInt16 resCode) {
        this(text, resCode, 0);
    }

    public LogoutResultEvent(String text, UInt16 resCode, long cost) {
        this.success = ResCode.SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.text = text;
        this.cost = cost;
    }

    @Override
    public String toString() {
        // text and cost are left out of the string form.
        return "LogoutResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                '}';
    }
}
