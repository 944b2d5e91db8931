package com.wellara.luban.comm.adapter.track.entity;

/**
 * A subscribe result, tracked as link_ca_subscribe.
 */
public class TrackLinkCaSubscribe {
    public String stat;
    public String host;
    public String port;
    public String cost;
    public String cause;
    public String conn_state;
}
