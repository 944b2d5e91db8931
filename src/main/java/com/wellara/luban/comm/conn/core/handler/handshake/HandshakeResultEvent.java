/*
 * Records the handshake reply's rescode, text and round-trip time in ms.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * The handshake reply arrived; success when its rescode is SUCCESS.
 */
public class HandshakeResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    public final String text;
    public final long cost; // mills

    public HandshakeResultEvent(String text, UInt16 resCode, long cost) {
        // UInt equality compares width and value, so a null rescode or RE_HANDSHAKE (0x5001) gives
        // false.
        this.success = ResCode.SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.text = text;
        this.cost = cost;
    }

    @Override
    public String toString() {
        // Text is left out of the string form.
        return "HandshakeResultEvent{success=" + success + ", resCode=" + resCode + ", cost=" + cost + '}';
    }
}
