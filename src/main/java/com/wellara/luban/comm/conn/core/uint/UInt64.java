/*
 * Wraps a long as an unsigned 64-bit value with no masking, and writes all eight bytes to a Netty
 * buffer in big-endian order.
 */
package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 64-bit value.
 */
public final class UInt64 extends UInt {

    private UInt64(long rawValue) {
        super(rawValue);
    }

    /**
     * Keeps all 64 bits.
     */
    public static UInt64 of(long value) {
        return new UInt64(value);
    }

    @Override
    public void writeToByteBuf(ByteBuf buf) {
        buf.writeLong(rawValue);
    }
}
