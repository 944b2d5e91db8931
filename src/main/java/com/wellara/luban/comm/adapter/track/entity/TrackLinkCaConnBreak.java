/*
 * Holds one connection break's tracking record as public fields; every value, numbers and scores
 * included, is carried as text.
 */
package com.wellara.luban.comm.adapter.track.entity;

/**
 * A connection break, tracked as link_ca_conn_break.
 */
public class TrackLinkCaConnBreak {
    public String host;
    public String port;
    public String conn;
    public String cause;
    public String conn_state;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
