/*
 * Plain holder for connection settings: timeouts, heartbeat and QoS timings, IPv4 and IPv6 address
 * lists and backup URIs. Every field is public and mutable, with no validation and no defaults
 * beyond Java's zero and null, and the only behavior is a debug string of every field.
 */
package com.wellara.luban.comm.facade.config;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV6;

import java.util.Arrays;
import java.util.List;

public class ConnConfig {
    public int heartbeat_interval;
    public int connect_timeout;
    public int handshake_timeout;
    public int login_timeout;
    public int subscribe_timeout;
    public int backup_connect_timeout;
    public int backup_read_timeout;
    public int link_session;
    public long qos_msg_cache_timeout;
    public long qos_msg_ack_interval;
    /**
     * Either list may be null, and toString then prints "null" for it.
     */
    public List<ConnSocketAddressV4> host;
    public List<ConnSocketAddressV6> hostV6;
    public String[] single_backup_uri;

    @Override
    public String toString() {
        return "ConnConfig{" +
                "heartbeat_interval=" + heartbeat_interval +
                ", connect_timeout=" + connect_timeout +
                ", handshake_timeout=" + handshake_timeout +
                ", login_timeout=" + login_timeout +
                ", subscribe_timeout=" + subscribe_timeout +
                ", backup_connect_timeout=" + backup_connect_timeout +
                ", backup_read_timeout=" + backup_read_timeout +
                ", link_session=" + link_session +
                ", qos_msg_cache_timeout=" + qos_msg_cache_timeout +
                ", qos_msg_ack_interval=" + qos_msg_ack_interval +
                ", host=" + host +
                ", hostV6=" + hostV6 +
                ", single_backup_uri=" + Arrays.toString(single_backup_uri) +
                '}';
    }
}
