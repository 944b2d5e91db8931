package com.wellara.luban.comm.conn.core.uint;

import io.netty.buffer.ByteBuf;

/**
 * An unsigned value of a fixed width, kept in a long; written big-endian. Two values are equal when
 * they have the same width and value.
 */
abstract class UInt {
    public final long rawValue;

    UInt(long rawValue) {
        this.rawValue = rawValue;
    }

    public abstract void writeToByteBuf(ByteBuf buf);

    public int intValue() {
        return (int) rawValue;
    }

    public long longValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UInt) o).rawValue == rawValue;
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
