/*
 * Holds one connect result's tracking record as text fields, together with the results of the
 * other addresses that failed in the same attempt.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A connect result, with the addresses that failed alongside it, tracked as link_ca_connect.
 */
public class TrackLinkCaConnect {
    public String stat;
    public String host;
    public String port;
    public String cost;
    public String cause;
    public String conn_state;
    public String address_refresh_time;
    /**
     * Starts as an empty list, not null, so a connect with no other failed address still carries a
     * list.
     */
    public List<IpPortConnectResult> other_failed_addrs = new ArrayList<>();
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;

    /**
     * One other address that failed in the same attempt, with its own address refresh time, cost
     * and cause.
     */
    public static class IpPortConnectResult {
        public String host;
        public String port;
        public String address_refresh_time;
        public String cost;
        public String cause;
    }
}
