package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 8-bit value.
 */
public final class UInt8 extends UInt {

    private UInt8(long rawValue) {
        super(rawValue);
    }

    /**
     * Keeps the low 8 bits, so of(-1) gives the largest value.
     */
    public static UInt8 of(long value) {
        return new UInt8(value & 0xFFL);
    }

    public static UInt8 readFromByteBuf(ByteBuf buf) {
        return of(buf.readUnsignedByte());
    }

    @Override
    public void writeToByteBuf(ByteBuf buf) {
        buf.writeByte((int) rawValue);
    }
}
