package com.wellara.luban.comm.adapter.track.entity;

/**
 * The server's answer to a push ack, tracked as push_link_ack.
 */
public class TrackPushLinkAck {
    public String uid;
    public String taskid;
}
