package com.wellara.luban.comm.adapter.location;

/**
 * Where the device is, as the tracking reports it (the field names are the tracking's own).
 */
public class LocationInfo {
    public String coutry;
    public String provience;
    public String city;
}
