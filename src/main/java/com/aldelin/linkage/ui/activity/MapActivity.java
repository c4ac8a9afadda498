/*
 * Shows one map location passed in as coordinates. launch packs latitude and longitude into the
 * intent, and onCreate reads them back, centres the Baidu map on that point at zoom 18 and adds
 * one fixed marker there. The MapView's onResume, onPause and onDestroy are called from the
 * matching activity callbacks, so the map view follows the activity lifecycle.
 */
package com.aldelin.linkage.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.aldelin.linkage.R;

public class MapActivity extends ActionBarActivity {
    private MapView mapView;
    private BaiduMap baiduMap;

    /**
     * Extras are stored under the keys "lat" and "lng", which onCreate reads back as doubles, e.g.
     * lat 31.2 and lng 121.5 become the map centre and marker position.
     */
    public static void launch(Activity activity, double lat, double lng) {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -100000 is the default when an extra is absent; it lies outside any valid latitude or
        // longitude, so matching it means the caller supplied no coordinate.
        double lat = getIntent().getDoubleExtra("lat", -100000);
        double lng = getIntent().getDoubleExtra("lng", -100000);
        if (lat == -100000 || lng == -100000) {
            finish();
        }

        setContentView(R.layout.activity_map);
        setTitle("位置");

        mapView = (MapView)findViewById(R.id.map_view);
        baiduMap = mapView.getMap();

        LatLng latLng = new LatLng(lat, lng);
        // The zoom level is fixed at 18, and the map opens centred on the target point in a single
        // status update before the marker is added.
        MapStatus mapStatus = new MapStatus.Builder().target(latLng).zoom(18).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.setMapStatus(mapStatusUpdate);

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map);

        // zIndex 1 places the marker above overlays with a lower z-index, and draggable false
        // keeps it pinned at the given position.
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap)
                .zIndex(1)
                .draggable(false);

        baiduMap.addOverlay(option);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map view is paused before the superclass here, and destroyed before it in onDestroy,
        // the reverse of the order used in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
