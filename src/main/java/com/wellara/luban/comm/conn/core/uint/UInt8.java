package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 8-bit value, kept in a long; written big-endian.
 */
public final class UInt8 {
    public final long rawValue;

    private UInt8(long rawValue) {
        this.rawValue = rawValue;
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

    public void writeToByteBuf(ByteBuf buf) {
        buf.writeByte((int) rawValue);
    }

    public int intValue() {
        return (int) rawValue;
    }

    public long longValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt8 && (((UInt8) o).rawValue == rawValue);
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
