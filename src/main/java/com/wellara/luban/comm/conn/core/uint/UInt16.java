package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 16-bit value.
 */
public final class UInt16 extends UInt {

    private UInt16(long rawValue) {
        super(rawValue);
    }

    /**
     * Keeps the low 16 bits, so of(-1) gives the largest value.
     */
    public static UInt16 of(long value) {
        return new UInt16(value & 0xFFFFL);
    }

    public static UInt16 readFromByteBuf(ByteBuf buf) {
        return of(buf.readUnsignedShort());
    }

    @Override
    public void writeToByteBuf(ByteBuf buf) {
        buf.writeShort((int) rawValue);
    }
}
