/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate (not served by any registry): a change to the
 * map status (new centre, absolute zoom or relative zoom) that BaiduMap applies.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

    private final LatLng target;
    private final float zoomTo;
    private final float zoomBy;

    MapStatusUpdate(LatLng target, float zoomTo, float zoomBy) {
        this.target = target;
        this.zoomTo = zoomTo;
        this.zoomBy = zoomBy;
    }

    MapStatus applyTo(MapStatus current, float minZoom, float maxZoom) {
        LatLng newTarget = target != null ? target : current.target;
        float zoom = Float.isNaN(zoomTo) ? current.zoom : zoomTo;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom + zoomBy));
        return new MapStatus(newTarget, zoom);
    }
}
