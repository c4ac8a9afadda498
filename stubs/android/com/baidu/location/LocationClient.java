/*
 * Stand-in for the Baidu location SDK's LocationClient (not served by any registry): takes its
 * fix from Android's LocationManager (last known GPS fix if the option opens GPS, then the
 * network provider's), converts it from WGS-84 to the coordinate type the option asks for
 * ("bd09ll" -> BD-09, "gcj02" -> GCJ-02, anything else as is) and reports it to the registered
 * listeners on the main looper. A scan span of 1000 ms or more looks again at that interval
 * until stop() and reports real fixes only; a smaller span (0 in most callers) gives a single
 * report, which without a fix (or without permission) has latitude and longitude 0. The client
 * counts as started from start() until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            LocationClientOption current = option;
            BDLocation location = locate(current);
            if (location != null || current.scanSpan < 1000) {
                for (BDLocationListener listener : listeners) {
                    // Without a fix this stub reports 0, 0; the Baidu SDK reports a failure
                    // location type instead.
                    listener.onReceiveLocation(location != null ? location : new BDLocation());
                }
            }
            if (started && current.scanSpan >= 1000) {
                mainHandler.postDelayed(this, current.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(report);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }

    /** The device's fix as the option asks for it, or null without one. */
    private BDLocation locate(LocationClientOption option) {
        // Only last known fixes are read here; the Baidu SDK locates afresh through its own
        // service.
        Location fix = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            if (option.openGps) {
                fix = lastKnown(manager, LocationManager.GPS_PROVIDER);
            }
            if (fix == null) {
                fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            }
        }
        if (fix == null) {
            return null;
        }
        BDLocation result = new BDLocation();
        double[] latLon = {fix.getLatitude(), fix.getLongitude()};
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            latLon = gcj02ToBd09(wgs84ToGcj02(latLon[0], latLon[1]));
        } else if ("gcj02".equalsIgnoreCase(option.coorType)) {
            latLon = wgs84ToGcj02(latLon[0], latLon[1]);
        }
        result.latitude = latLon[0];
        result.longitude = latLon[1];
        result.radius = fix.hasAccuracy() ? fix.getAccuracy() : 0f;
        if (option.isNeedAddress) {
            result.addrStr = String.format(Locale.US, "%.6f, %.6f", result.latitude, result.longitude);
        }
        return result;
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no such provider on this device.
            return null;
        }
    }

    // WGS-84 -> GCJ-02 -> BD-09, the published offset formulas (GCJ-02 on the Krasovsky
    // ellipsoid; points outside mainland China are left unshifted by GCJ-02).
    private static final double KRASOVSKY_A = 6378245.0;
    private static final double KRASOVSKY_EE = 0.00669342162296594323;
    private static final double BD_X_PI = Math.PI * 3000.0 / 180.0;

    private static double[] wgs84ToGcj02(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lat, lon};
        }
        double dLat = shiftLat(lon - 105.0, lat - 35.0);
        double dLon = shiftLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - KRASOVSKY_EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((KRASOVSKY_A * (1 - KRASOVSKY_EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (KRASOVSKY_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] {lat + dLat, lon + dLon};
    }

    private static double[] gcj02ToBd09(double[] gcj) {
        double x = gcj[1];
        double y = gcj[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * BD_X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * BD_X_PI);
        return new double[] {z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static double shiftLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double shiftLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
