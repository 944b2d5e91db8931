package com.wellara.luban.comm.adapter.track.entity;

/**
 * An unsubscribe result, tracked as link_ca_unsubscribe.
 */
public class TrackLinkCaUnsubscribe {
    public String stat;
    public String host;
    public String port;
    public String cost;
    public String cause;
    public String conn_state;
}
