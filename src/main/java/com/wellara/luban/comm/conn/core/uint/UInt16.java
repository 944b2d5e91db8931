package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 16-bit value, kept in a long; written big-endian.
 */
public final class UInt16 {
    public final long rawValue;

    private UInt16(long rawValue) {
        this.rawValue = rawValue;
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

    public void writeToByteBuf(ByteBuf buf) {
        buf.writeShort((int) rawValue);
    }

    public int intValue() {
        return (int) rawValue;
    }

    public long longValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt16 && (((UInt16) o).rawValue == rawValue);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(rawValue);
    }

    @Override
    public String toString() {
        return Long.toString(rawValue);
    }
}
