/*
 * Stand-in for the Baidu map SDK's PoiOverlay helper (not served by any registry): shows the
 * points of a PoiResult as markers on a BaiduMap. As the map's marker click listener it turns a
 * tap on one of its markers into onPoiClick(index of that point in getAllPoi()), which
 * subclasses override. Points without a position get no marker.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay implements BaiduMap.OnMarkerClickListener {

    private final BaiduMap map;
    private PoiResult poiResult;
    private final List<Marker> markers = new ArrayList<>();
    // Index in getAllPoi() of the point behind each entry of markers.
    private final List<Integer> markerPoiIndex = new ArrayList<>();

    public PoiOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(PoiResult poiResult) {
        this.poiResult = poiResult;
    }

    public PoiResult getPoiResult() {
        return poiResult;
    }

    /** One marker per point that has a position, titled with the point's name. */
    public List<OverlayOptions> getOverlayOptions() {
        // Markers here get no icon and no cap on count; the SDK's PoiOverlay gives numbered icons
        // and shows at most ten points.
        List<OverlayOptions> options = new ArrayList<>();
        for (PoiInfo poi : located()) {
            options.add(new MarkerOptions().position(poi.location).title(poi.name));
        }
        return options;
    }

    public void addToMap() {
        removeFromMap();
        List<PoiInfo> all = poiResult != null ? poiResult.getAllPoi() : new ArrayList<PoiInfo>();
        List<OverlayOptions> options = getOverlayOptions();
        List<PoiInfo> located = located();
        for (int i = 0; i < options.size(); i++) {
            markers.add(map.addOverlay(options.get(i)));
            markerPoiIndex.add(all.indexOf(located.get(i)));
        }
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        markerPoiIndex.clear();
    }

    /** Called when the point at index (in getAllPoi()) is tapped; true if handled. */
    public boolean onPoiClick(int index) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        int i = markers.indexOf(marker);
        return i >= 0 && onPoiClick(markerPoiIndex.get(i));
    }

    /**
     * Centres the map on the bounds of the markers and, for more than one, zooms so that the
     * larger side of those bounds spans one 256-pixel tile (zoom = log2(360 / span in degrees)).
     */
    public void zoomToSpan() {
        if (markers.isEmpty()) {
            return;
        }
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (Marker marker : markers) {
            LatLng p = marker.getPosition();
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
        }
        MapStatus.Builder builder = new MapStatus.Builder()
                .target(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2));
        double span = Math.max(maxLat - minLat, maxLon - minLon);
        if (span > 0) {
            builder.zoom((float) (Math.log(360.0 / span) / Math.log(2)));
        }
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    private List<PoiInfo> located() {
        List<PoiInfo> located = new ArrayList<>();
        if (poiResult != null) {
            for (PoiInfo poi : poiResult.getAllPoi()) {
                if (poi != null && poi.location != null) {
                    located.add(poi);
                }
            }
        }
        return located;
    }
}
