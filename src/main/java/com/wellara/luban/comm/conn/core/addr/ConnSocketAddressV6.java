/*
 * An address marked as IPv6; it adds no state to ConnSocketAddress.
 */
package com.wellara.luban.comm.conn.core.addr;

/**
 * An IPv6 connection address.
 */
public class ConnSocketAddressV6 extends ConnSocketAddress {
    public ConnSocketAddressV6(String ip, int port, long createTime) {
        super(ip, port, createTime);
    }
}
