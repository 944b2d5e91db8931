/*
 * Holds one sampled heartbeat RTT with the device's location and the network scores, all as text.
 */
package com.wellara.luban.comm.adapter.track.entity;

/**
 * Sampled heartbeat RTT, tracked as link_ca_conn_rtt.
 */
public class TrackLinkCaConnRtt {
    public String rtt;
    public String coutry;
    public String provience;
    public String city;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
