package com.wellara.luban.comm.adapter.track.entity;

/**
 * The result of answering a push to the server, tracked as push_link_syn.
 */
public class TrackPushLinkSyn {
    public String uid;
    public String taskid;
    public String stat;
    public String cause;
}
