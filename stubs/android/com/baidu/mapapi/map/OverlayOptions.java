/*
 * Stand-in for the Baidu map SDK's OverlayOptions (not served by any registry): what
 * BaiduMap.addOverlay draws; MarkerOptions is the only kind the app uses.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Marker createMarker(BaiduMap map);
}
