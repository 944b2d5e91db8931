/*
 * Holds a connection configuration response that Gson builds from JSON. Gson fills each field from
 * the JSON key in its SerializedName annotation, so the Java field name can differ from the wire
 * name. The class and its nested LinkAddress both implement Serializable, so a parsed response can
 * be serialized as a whole.
 */
package com.wellara.luban.comm.adapter.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ConnConfigResponse implements Serializable {
    @SerializedName("dm_error")
    public int dm_error;

    @SerializedName("error_msg")
    public String error_msg;

    /**
     * Filled from the key uaconnect_timeout. Gson matches on the annotation string, so renaming
     * the field is harmless, but editing the string changes which JSON key is read.
     */
    @SerializedName("uaconnect_timeout")
    public int connect_timeout;

    @SerializedName("heartbeat_interval")
    public int heartbeat_interval;

    @SerializedName("handshake_timeout")
    public int handshake_timeout;

    @SerializedName("ua_login_timeout")
    public int login_timeout;

    @SerializedName("subscribe_timeout")
    public int subscribe_timeout;

    /**
     * The two qos values are long, unlike the int timeouts around them, so larger numbers from the
     * server are kept without narrowing.
     */
    @SerializedName("qos_cache_timeout")
    public long qos_cache_timeout;

    @SerializedName("qos_ack_interval")
    public long qos_ack_interval;

    @SerializedName("sa_backup_connect_timeout")
    public int backup_connect_timeout;

    @SerializedName("sa_backup_readtimeout")
    public int backup_read_timeout;

    @SerializedName("single_ips")
    public ArrayList<String> single_ips;

    @SerializedName("link_session")
    public int link_session;

    /**
     * A plain array, unlike the ArrayList fields, which is why toString has to go through
     * Arrays.toString.
     */
    @SerializedName("single_backup_uri")
    public String[] single_backup_uri;

    @SerializedName("link_ipv6s")
    public ArrayList<LinkAddress> link_ipv6s;

    /**
     * Builds a readable dump of the scalar settings and lists; Arrays.toString prints the array's
     * elements instead of its identity hash.
     */
    @Override
    public String toString() {
        return "ConnConfigResponse{" +
                "dm_error=" + dm_error +
                ", error_msg='" + error_msg + '\'' +
                ", connect_timeout=" + connect_timeout +
                ", heartbeat_interval=" + heartbeat_interval +
                ", handshake_timeout=" + handshake_timeout +
                ", login_timeout=" + login_timeout +
                ", subscribe_timeout=" + subscribe_timeout +
                ", backup_connect_timeout=" + backup_connect_timeout +
                ", backup_read_timeout=" + backup_read_timeout +
                ", single_ips=" + single_ips +
                ", link_session=" + link_session +
                ", single_backup_uri=" + Arrays.toString(single_backup_uri) +
                '}';
    }

    /**
     * One IPv6 endpoint from the link_ipv6s list. Its fields carry no SerializedName, so Gson
     * matches the JSON keys ipv6 and port by field name, and the port stays a String.
     */
    public static class LinkAddress implements Serializable {
        public String ipv6; // link address.
        public String port; // link port.

        @Override public String toString() {
            return "LinkAddress{" +
                "ip=" + ipv6 + '\'' +
                ", port='" + port + '\'' +
                '}';
        }
    }

}
