/*
 * Holds a latitude and longitude together with two further latitude/longitude offset pairs, the b_
 * and g_ fields. Values are only stored and returned: nothing here adds an offset to lat or lng,
 * so applying them is left to the caller. Every field is 0.0 until it is set.
 */
package com.solvavia.tracker.model;

public class GeoPoints {
    private double b_lat_offset;
    private double b_lng_offset;
    private double g_lat_offset;
    private double g_lng_offset;
    private double lat;
    private double lng;

    public double getB_lat_offset() {
        return b_lat_offset;
    }

    public void setB_lat_offset(double b_lat_offset) {
        this.b_lat_offset = b_lat_offset;
    }

    public double getB_lng_offset() {
        return b_lng_offset;
    }

    public void setB_lng_offset(double b_lng_offset) {
        this.b_lng_offset = b_lng_offset;
    }

    public double getG_lat_offset() {
        return g_lat_offset;
    }

    public void setG_lat_offset(double g_lat_offset) {
        this.g_lat_offset = g_lat_offset;
    }

    public double getG_lng_offset() {
        return g_lng_offset;
    }

    public void setG_lng_offset(double g_lng_offset) {
        this.g_lng_offset = g_lng_offset;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
