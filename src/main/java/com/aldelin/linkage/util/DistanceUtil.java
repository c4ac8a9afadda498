package com.aldelin.linkage.util;

/**
 * Distance between two points on the earth.
 */
public class DistanceUtil {

    private static final double EARTH_RADIUS = 6371008.8;// 地球平均半径（米）

    /**
     * Great-circle (haversine) distance in metres between two points given as longitude and
     * latitude in degrees: (lng1, lat1) and (lng2, lat2). The callers truncate it to whole metres.
     */
    public static double calculateDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push sqrt(h) just above 1 for near-antipodal points, and asin would then
        // return NaN. Example: one degree of latitude gives about 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
