/*
 * Trip summary parsed from either of two JSON layouts. The constructor reads nested
 * startLatLng/endLatLng objects plus group.fuelPrice and takes duration directly. fromNewOpenapi
 * reads flat snake-case keys, computes duration from the dates, and leaves fuelPrice at 0. Both
 * stop at the first missing required key, keeping the fields already set and leaving the rest at 0
 * or null. Because sourceData is assigned last in both paths, a non-null sourceData means the
 * whole record parsed.
 */
package com.solvavia.tracker.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyReportItem {
    public long idle;
    public long distance;
    public double averageSpeed;
    public int type;
    public double maxSpeed;
    public double fuelPrice;
    public String sourceData;
    public long duration;
    /**
     * A non-static inner class, so each Snapshot belongs to its enclosing item; both are created
     * with the item and are never null.
     */
    public class Snapshot {
        public String address;
        public double lat;
        public double lng;
        public long date;
        public long pid;
    }

    public Snapshot start_snapshot = new Snapshot();
    public Snapshot end_snapshot = new Snapshot();

    public JourneyReportItem() {

    }

    /**
     * A JSONException is logged and swallowed, so this never fails outright, but a missing key
     * leaves later fields at their defaults.
     */
    public JourneyReportItem(JSONObject obj) {
        try {
            idle = obj.getLong("idling");
            distance = obj.getLong("distance");
            averageSpeed = obj.getDouble("averageSpeed");
            type = obj.getInt("type");
            maxSpeed = obj.getDouble("maxSpeed");
            duration = obj.getLong("duration");

            JSONObject start = obj.getJSONObject("startLatLng");
            JSONObject end = obj.getJSONObject("endLatLng");

            // Addresses are optional and default to "", while date, coordinates and pid are
            // required.
            start_snapshot.address = start.optString("startAddress", "");
            start_snapshot.date = start.getLong("startDate");
            start_snapshot.lat = start.getDouble("lat");
            start_snapshot.lng = start.getDouble("lng");
            start_snapshot.pid = start.getLong("start_pid");

            end_snapshot.address = end.optString("endAddress", "");
            end_snapshot.date = end.getLong("endDate");
            end_snapshot.lat = end.getDouble("lat");
            end_snapshot.lng = end.getDouble("lng");
            end_snapshot.pid = end.getLong("end_pid");

            JSONObject group = obj.getJSONObject("group");
            fuelPrice = group.getDouble("fuelPrice");
            sourceData = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the constructor, this does not read fuelPrice, which stays 0.
     */
    public static JourneyReportItem fromNewOpenapi(JSONObject obj) {
        JourneyReportItem jobj = new JourneyReportItem();
        try {
            jobj.idle = obj.getLong("idling");
            jobj.distance = obj.getLong("distance");
            jobj.averageSpeed = obj.getDouble("avg_speed");
            jobj.type = obj.getInt("type");
            jobj.maxSpeed = obj.getDouble("max_speed");

            jobj.start_snapshot.address = obj.optString("start_addr", "");
            jobj.start_snapshot.date = obj.getLong("start_date");
            jobj.start_snapshot.lat = obj.getDouble("start_lat");
            jobj.start_snapshot.lng = obj.getDouble("start_lng");
            jobj.start_snapshot.pid = obj.getLong("start_pid");

            jobj.end_snapshot.address = obj.optString("end_addr", "");
            jobj.end_snapshot.date = obj.getLong("end_date");
            jobj.end_snapshot.lat = obj.getDouble("end_lat");
            jobj.end_snapshot.lng = obj.getDouble("end_lng");
            jobj.end_snapshot.pid = obj.getLong("end_pid");

            // Derived from the dates and not read from JSON. For start_date 1000 and end_date
            // 4600, duration is 3600, in the same units as the dates. If end_date is missing,
            // parsing stops first and duration stays 0.
            jobj.duration = jobj.end_snapshot.date - jobj.start_snapshot.date;
            jobj.sourceData = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }
}
