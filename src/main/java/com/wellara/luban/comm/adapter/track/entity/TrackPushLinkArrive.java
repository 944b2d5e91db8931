package com.wellara.luban.comm.adapter.track.entity;

/**
 * Push messages arrived over the long connection, tracked as push_link_arrive.
 */
public class TrackPushLinkArrive {
    public String uid;
    public String taskid;
}
