/*
 * Stand-in for the Baidu search SDK's PoiInfo (not served by any registry): one point of
 * interest in a PoiResult: name, street address, position and kind (an ordinary point or a bus
 * station).
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public enum POITYPE {
        POINT,
        BUS_STATION
    }

    public String name;
    public String address;
    public LatLng location;
    public POITYPE type = POITYPE.POINT;

    public PoiInfo() {
    }
}
