package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * Unsigned 64-bit value, kept in a long (as its two's-complement bits); written big-endian.
 */
public final class UInt64 {
    public final long rawValue;

    private UInt64(long rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Keeps all 64 bits.
     */
    public static UInt64 of(long value) {
        return new UInt64(value);
    }

    public void writeToByteBuf(ByteBuf buf) {
        buf.writeLong(rawValue);
    }

    public int intValue() {
        return (int) rawValue;
    }

    public long longValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt64 && (((UInt64) o).rawValue == rawValue);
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
