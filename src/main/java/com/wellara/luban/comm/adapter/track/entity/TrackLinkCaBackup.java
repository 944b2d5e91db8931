package com.wellara.luban.comm.adapter.track.entity;

/**
 * Messages fetched over the HTTP backup channel, tracked as link_ca_backup.
 */
public class TrackLinkCaBackup {
    public String cost;
    public String code;
    public String conn_state;
    public String msg_count;
}
