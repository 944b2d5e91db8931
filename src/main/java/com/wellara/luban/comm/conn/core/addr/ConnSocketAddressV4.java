/*
 * An address marked as IPv4; it adds no state to ConnSocketAddress.
 */
package com.wellara.luban.comm.conn.core.addr;

/**
 * An IPv4 connection address.
 */
public class ConnSocketAddressV4 extends ConnSocketAddress {
    public ConnSocketAddressV4(String ip, int port, long createTime) {
        super(ip, port, createTime);
    }
}
