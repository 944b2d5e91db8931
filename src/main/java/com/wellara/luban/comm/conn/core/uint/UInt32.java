package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 32-bit value.
 */
public final class UInt32 extends UInt {

    private UInt32(long rawValue) {
        super(rawValue);
    }

    /**
     * Keeps the low 32 bits, so of(-1) gives the largest value.
     */
    public static UInt32 of(long value) {
        return new UInt32(value & 0xFFFFFFFFL);
    }

    public static UInt32 readFromByteBuf(ByteBuf buf) {
        return of(buf.readUnsignedInt());
    }

    @Override
    public void writeToByteBuf(ByteBuf buf) {
        buf.writeInt((int) rawValue);
    }
}
