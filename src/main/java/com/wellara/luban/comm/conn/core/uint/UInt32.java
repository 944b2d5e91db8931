package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 32-bit value, kept in a long; written big-endian.
 */
public final class UInt32 {
    public final long rawValue;

    private UInt32(long rawValue) {
        this.rawValue = rawValue;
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

    public void writeToByteBuf(ByteBuf buf) {
        buf.writeInt((int) rawValue);
    }

    public int intValue() {
        return (int) rawValue;
    }

    public long longValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt32 && (((UInt32) o).rawValue == rawValue);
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
