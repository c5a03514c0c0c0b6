/*
 * Caches four JSON arrays fetched from OpenAPI: points of interest, geofences, and two link tables
 * that pair a device IMEI with a POI or geofence id. Per-device lookups are answered by joining
 * these arrays in memory. initData starts all four requests at once, and each callback fills only
 * its own field. The lookups therefore return empty lists until both arrays of a pair have
 * arrived. getPoi and getGeofence never start a fetch themselves, so initData must run first.
 */
package com.solvavia.tracker.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POI和地理 围栏，根据IMEI返回
 */
public class POIGEODataAPI {
    /**
     * Holds POI objects matched by their "id". It is null until the first successful getPois
     * response.
     */
    private JSONArray pois;
    private JSONArray geofences;

    /**
     * Link rows with "imei" and "poi_id" that getPoi scans to find which POIs belong to a device.
     */
    private JSONArray poiDevices;
    private JSONArray geofenceDevices;

    public static POIGEODataAPI getInstance() {
        return SingletonHolder.instance;
    }

    public void initData() {
        OpenAPI.instance().getPois(new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        // A non-OK status or a parse failure, including a missing "pois" key,
                        // leaves the field at its previous value, which is null on the first
                        // attempt.
                        JSONObject obj = new JSONObject(responseData);
                        pois = obj.getJSONArray("pois");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        OpenAPI.instance().getGeofences(new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject obj = new JSONObject(responseData);
                        // Unlike the other three callbacks, this uses optJSONArray, which stores
                        // null instead of throwing when the key is absent or not an array. A reply
                        // without "geofences" therefore clears an array that was already loaded.
                        geofences = obj.optJSONArray("geofences");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        OpenAPI.instance().getPoiDevices(new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject obj = new JSONObject(responseData);
                        poiDevices = obj.getJSONArray("poi-devices");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        OpenAPI.instance().getGeofenceDevices(new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject obj = new JSONObject(responseData);
                        geofenceDevices = obj.getJSONArray("geofence-devices");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public List<JSONObject> getPoi(String imei) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        // The join needs both arrays. Example: poi-devices [{imei:"A",poi_id:3}] with pois
        // [{id:3},{id:5}] gives getPoi("A") = [{id:3}] and getPoi("B") = [].
        if (pois != null && poiDevices != null) {
            for (int i = 0; i < poiDevices.length(); i++) {
                // The try sits inside the loop, so a malformed link element skips only that row
                // and the scan goes on.
                try {
                    JSONObject poiDevice = poiDevices.getJSONObject(i);
                    if (poiDevice.optString("imei").equals(imei)) {
                        // optInt gives 0 when "poi_id" is missing, which then matches any POI
                        // whose "id" is also missing or 0.
                        int poiId = poiDevice.optInt("poi_id");
                        // The scan does not stop at the first match, so duplicate ids or duplicate
                        // link rows add entries more than once.
                        for (int j = 0; j < pois.length(); j++) {
                            JSONObject poi = pois.getJSONObject(j);
                            if (poi.optInt("id") == poiId) {
                                result.add(poi);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public List<JSONObject> getGeofence(String imei) {
        List<JSONObject> result = new ArrayList<JSONObject>();

        // This is the same join as getPoi, over "geofence_id". Results follow the order of the
        // link rows first, then the order of the geofences array.
        if (geofences != null && geofenceDevices != null) {
            for (int i = 0; i < geofenceDevices.length(); i++) {
                try {
                    JSONObject geofenceDevice = geofenceDevices.getJSONObject(i);
                    if (geofenceDevice.optString("imei").equals(imei)) {
                        int geofenceId = geofenceDevice.optInt("geofence_id");
                        for (int j = 0; j < geofences.length(); j++) {
                            JSONObject geofence = geofences.getJSONObject(j);
                            if (geofence.optInt("id") == geofenceId) {
                                result.add(geofence);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Creation of the single instance waits until getInstance first reads this field. JVM class
     * initialization runs that creation exactly once.
     */
    private static class SingletonHolder {
        public static final POIGEODataAPI instance = new POIGEODataAPI();
    }
}
