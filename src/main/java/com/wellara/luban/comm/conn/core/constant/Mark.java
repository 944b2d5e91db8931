package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt8;

/**
 * Flag bits of the frame's mark byte.
 */
public final class Mark {
    public static final UInt8 MARK_NONE = UInt8.of(0);
    // 帧中带 JSON 头部
    public static final UInt8 MARK_WITH_HEADER = UInt8.of(0x1);
    // 消息体经过 gzip 压缩
    public static final UInt8 MARK_ZIPPED = UInt8.of(0x2);

    public static boolean has(UInt8 mark, UInt8 flag) {
        return mark != null && (mark.rawValue & flag.rawValue) != 0;
    }
}
