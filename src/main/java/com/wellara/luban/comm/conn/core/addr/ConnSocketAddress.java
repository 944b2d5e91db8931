package com.wellara.luban.comm.conn.core.addr;

import android.text.TextUtils;

/**
 * A connection address; createTime is when the address list that holds it was fetched (ms).
 */
public class ConnSocketAddress {
    public static final ConnSocketAddress emptyAddress = new ConnSocketAddress("", 0);

    public final String ip;
    public final int port;
    public final long createTime;

    public ConnSocketAddress(String ip, int port) {
        this(ip, port, 0);
    }

    public ConnSocketAddress(String ip, int port, long createTime) {
        this.ip = ip;
        this.port = port;
        this.createTime = createTime;
    }

    public static boolean isValidAddress(ConnSocketAddress address) {
        return address != null && !TextUtils.isEmpty(address.ip) && address.port > 0 && address.port <= 0xFFFF;
    }

    /**
     * "ip:port:createTime", the form IpManager stores and parses back.
     */
    @Override
    public String toString() {
        return ip + ":" + port + ":" + createTime;
    }
}
