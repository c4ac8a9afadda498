/*
 * Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry): the
 * settings LocationClient reads: coordinate type ("bd09ll", "gcj02", else WGS-84 as is), GPS use,
 * scan span (below 1000 ms: a single fix) and whether an address text is wanted.
 */
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    String coorType;
    int scanSpan;
    boolean isNeedAddress;

    public LocationClientOption() {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
