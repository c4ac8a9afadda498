/*
 * Stand-in for the Baidu map SDK's Marker (not served by any registry): a marker on a BaiduMap,
 * keeping its position, icon, title and extra info; remove() takes it off its map.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {

    private final BaiduMap map;
    private LatLng position;
    final BitmapDescriptor icon;
    final int zIndex;
    final String title;
    final boolean draggable;
    private Bundle extraInfo;

    Marker(BaiduMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.zIndex = options.zIndex;
        this.title = options.title;
        this.draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
