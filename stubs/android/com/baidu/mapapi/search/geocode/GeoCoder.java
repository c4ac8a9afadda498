/*
 * Stand-in for the Baidu search SDK's GeoCoder (not served by any registry). The Baidu geocoding
 * server cannot be had, so a reverse geocode answers (through the listener, on the main looper)
 * with the position asked for and an address text built from its coordinates
 * ("latitude, longitude" with six decimals). A request without a position answers
 * RESULT_NOT_FOUND with no position and no address.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng location = option != null ? option.location : null;
        final ReverseGeoCodeResult result = location == null
                ? new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null)
                : new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, location, String.format(
                        Locale.US, "%.6f, %.6f", location.latitude, location.longitude));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGetGeoCoderResultListener current = listener;
                if (current != null) {
                    current.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }
}
