// Stand-in for the Inke location SDK's IKLocation (not served): a position, its address and who located it.
package com.meelive.ingkee.location.model;

public class IKLocation {
    public double latitude;
    public double longitude;
    public String country;
    public String originCountry;
    public String province;
    public String city;
    public String cityCode;
    public String district;
    public String adCode;
    public String street;
    public String locationSource;
}
