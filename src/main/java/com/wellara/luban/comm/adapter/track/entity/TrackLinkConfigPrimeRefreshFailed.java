package com.wellara.luban.comm.adapter.track.entity;

/**
 * A connection-config fetch that failed while no address was cached.
 */
public class TrackLinkConfigPrimeRefreshFailed {
    public int failed_code;
    public String failed_cause;
    public int status_code;
    public int error_code;
}
