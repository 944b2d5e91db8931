package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt8;

/**
 * The frame's basic type byte.
 */
public final class Basic {
    public static final UInt8 NORMAL = UInt8.of(0);
}
