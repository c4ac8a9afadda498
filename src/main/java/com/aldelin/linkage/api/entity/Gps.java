/*
 * Mutable latitude and longitude pair. toString joins the two values with a comma using Java's
 * default double formatting, for example 30.5,120.25.
 */
package com.aldelin.linkage.api.entity;

public class Gps {

    private double wgLat;//纬度
    private double wgLon;//经度

    public Gps(double wgLat, double wgLon) {
        setWgLat(wgLat);
        setWgLon(wgLon);
    }

    public double getWgLat() {
        return wgLat;
    }

    public double getWgLon() {
        return wgLon;
    }

    public void setWgLat(double wgLat) {
        this.wgLat = wgLat;
    }

    public void setWgLon(double wgLon) {
        this.wgLon = wgLon;
    }

    @Override
    public String toString() {
        return wgLat + "," + wgLon;
    }
}
