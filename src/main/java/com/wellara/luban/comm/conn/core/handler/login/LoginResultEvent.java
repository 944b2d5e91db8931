/*
 * Records the login reply's rescode, text and round-trip time in ms.
 */
package com.wellara.luban.comm.conn.core.handler.login;

import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * The login reply arrived; success when its rescode is SUCCESS.
 */
public class LoginResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    public final String text;
    public final long cost; // mills

    public LoginResultEvent(String text, UInt16 resCode, long cost) {
        // SUCCESS (0) alone counts; a null rescode gives false.
        this.success = ResCode.SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.text = text;
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "LoginResultEvent{success=" + success + ", resCode=" + resCode + ", cost=" + cost + '}';
    }
}
