/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): one fix as
 * LocationClient reports it, in the coordinate type its option asked for. A latitude and
 * longitude of 0 mean that no fix was available. The address is only a text built from the
 * coordinates (there is no address service here), so city and city code stay null.
 */
package com.baidu.location;

public class BDLocation {

    double latitude;
    double longitude;
    float radius;
    String addrStr;
    String city;
    String cityCode;

    public BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy of the fix in metres, 0 if unknown. */
    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }
}
