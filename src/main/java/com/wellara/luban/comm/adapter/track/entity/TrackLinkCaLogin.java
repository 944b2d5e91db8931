/*
 * Holds one login result's tracking record, with the address, cost, cause, connection state and
 * network scores all carried as text.
 */
package com.wellara.luban.comm.adapter.track.entity;

/**
 * A login result, tracked as link_ca_login.
 */
public class TrackLinkCaLogin {
    public String stat;
    public String host;
    public String port;
    public String cost;
    public String cause;
    public String conn_state;
    public String address_refresh_time;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
