/*
 * Holds the protocol's 16-bit command codes as shared UInt16 constants. Handlers compare them with
 * equals against the cmd field of incoming messages; for example, Login checks Cmd.LOGIN.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt16;

public final class Cmd {

    /**
     * The handshake request that LoginHelper's Handshake is built with.
     */
    public static final UInt16 HAND_SHAKE_USER_CONNECTION = UInt16.of(0x4003);
    public static final UInt16 LOGIN = UInt16.of(0x4004);

    @Deprecated
    public final static UInt16 LOGOUT = UInt16.of(0x4013); // 注销; 应废弃

    public static final UInt16 HEART_BEAT_USER_CONNECTION = UInt16.of(0x4002);

    /**
     * Request and response codes sit one apart: 0x5003 and 0x5004.
     */
    public static final UInt16 SERVER_CRYPTO = UInt16.of(0x5003);
    public static final UInt16 SERVER_CRYPTO_RESPONSE = UInt16.of(0x5004);

    public final static UInt16 COMMON = UInt16.of(0x15);

    // 流服务订阅簇
    public static final UInt16 SUBSCRIBE = UInt16.of(0x4C04);

    public final static UInt16 SYNC = UInt16.of(0x4020);
    public final static UInt16 BROADCAST_FROM_SERVER = UInt16.of(0xB002);

    public final static UInt16 PUSH = UInt16.of(0x4005);

    public final static UInt16 PUSH_ACK_TO_SERVER = UInt16.of(0x4011);

    public final static UInt16 PUSH_SYNC_FROM_SERVER = UInt16.of(0x4012);

    public final static UInt16 QOS_UA_CMD_ACK = UInt16.of(0x4015);

}
