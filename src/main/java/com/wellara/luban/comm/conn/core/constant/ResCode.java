package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * Result codes of a frame. A request carries REQUEST_RESPONSE; a reply carries SUCCESS or an error.
 */
public final class ResCode {
    public static final UInt16 SUCCESS = UInt16.of(0);
    public static final UInt16 REQUEST_RESPONSE = UInt16.of(0xFFFF);
    // 服务端要求重新握手
    public static final UInt16 RE_HANDSHAKE = UInt16.of(0x5001);
}
