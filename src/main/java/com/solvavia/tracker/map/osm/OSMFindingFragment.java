/*
 * Shows the account's cached devices on an osmdroid map and passes the phone's own position and
 * compass heading to the hosting FindingActivity. onCreateView builds one marker per device that
 * has a position and keys it by IMEI. It also gets the location and sensor managers, so it must
 * run before onResume, which registers this fragment for location fixes and sensor readings;
 * onPause unregisters both. The last fix is shared state: sensor readings are turned into a
 * heading only once a fix has arrived. A tapped marker hands its title, the IMEI, back to the
 * activity.
 */
package com.solvavia.tracker.map.osm;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavia.tracker.FindingActivity;
import com.solvavia.tracker.R;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.map.MapUtils;
import com.solvavia.tracker.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Map of the account's devices for FindingActivity (a platform fragment, as the activity adds it
 * with getFragmentManager()). Each device with a position gets a marker titled with its IMEI. The
 * phone's location fixes go to FindingActivity.locationReceived and, once a fix is known, the
 * compass heading goes to azimuthChanged; a tapped marker's IMEI goes to setSelectedImei.
 */
public class OSMFindingFragment extends Fragment implements Marker.OnMarkerClickListener,
        LocationListener, SensorEventListener {

    /**
     * Set in onCreateView; markers are created against it and added to its overlays.
     */
    private MapView osmMap;
    /**
     * Filled once in onCreateView and never changed after, so getMarkers() iterates in the same
     * order on every call (FindingActivity indexes per-marker state by that order).
     */
    private Map<String, Marker> mMarkerMap = new LinkedHashMap<>();
    /**
     * Both managers are fetched in onCreateView and used in onResume and onPause, so they are
     * non-null whenever the fragment is resumed.
     */
    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    /**
     * The latest fix from either provider. It stays null until the first fix arrives, and while it
     * is null onSensorChanged computes no heading.
     */
    private Location mLastLocation;
    /**
     * The latest accelerometer and magnetic readings are kept separately because they arrive in
     * separate events, and a heading needs one of each.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;

    public OSMFindingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_osm_map, container, false);
        osmMap = (MapView) rootView.findViewById(R.id.osmMapView);
        // The tile source comes from the "map_type" preference and defaults to the Google street
        // key.
        String provider = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", MyTileSourceManager.MAP_TYPE_KEY_GOOGLE_STREET);
        osmMap.setTileSource(MyTileSourceManager.getTileSource(provider));
        osmMap.setBuiltInZoomControls(false);
        // Built-in zoom buttons are off and pinch zoom is on; zoom level 16 is the starting level.
        osmMap.setMultiTouchControls(true);
        osmMap.getController().setZoom(16);

        // The loop iterates a copy of the cached objects, not the cache's own collection.
        List<JSONObject> data = new ArrayList<>(DataCacheManager.instance().getObjects());
        for (JSONObject item : data) {
            JSONObject status = item.optJSONObject("status");
            // Only devices with a position are shown.
            if (status == null || !status.has("lat") || !status.has("lng")) {
                continue;
            }
            // optString gives "" for a device without an IMEI. A repeated IMEI replaces the
            // earlier map entry, but both markers stay on the map.
            String imei = item.optString("imei");
            Marker marker = new Marker(osmMap);
            marker.setPosition(new GeoPoint(status.optDouble("lat"), status.optDouble("lng")));
            marker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), imei, Utils.getTrackingOverLayImageResName(item)));
            // Anchoring at bottom-centre puts the icon's bottom edge on the device's position.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            // The title carries the IMEI so that onMarkerClick can read it back.
            marker.setTitle(imei);
            marker.setOnMarkerClickListener(this);
            osmMap.getOverlays().add(marker);
            mMarkerMap.put(imei, marker);
        }

        // Centred on the device the screen was opened for, else on the first one.
        Marker center = mMarkerMap.get(getActivity().getIntent().getStringExtra("selectedImei"));
        // LinkedHashMap iteration order makes the fallback the first device in cache order.
        if (center == null && !mMarkerMap.isEmpty()) {
            center = mMarkerMap.values().iterator().next();
        }
        // With no positioned devices the centre is left at the map's default.
        if (center != null) {
            osmMap.getController().setCenter(center.getPosition());
        }

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        return rootView;
    }

    public Collection<Marker> getMarkers() {
        return mMarkerMap.values();
    }

    /**
     * Location permission is granted before FindingActivity is opened (MapViewActivity checks it).
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only providers the device has are requested, because requestLocationUpdates throws for
        // an unknown provider.
        List<String> providers = mLocationManager.getAllProviders();
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // 1000 ms minimum interval and 0 m minimum distance: a fix at most about once a
            // second, even when the phone has not moved.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        }
        // Both sensors feed the same callback, which tells them apart by sensor type.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        // Removes every registration made in onResume, so the next resume does not add duplicate
        // listeners.
        mLocationManager.removeUpdates(this);
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        ((FindingActivity) getActivity()).setSelectedImei(marker.getTitle());
        // The info window shows the title, the IMEI.
        marker.showInfoWindow();
        // Returning true marks the tap as handled by this listener.
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from GPS and network overwrite one another; the second argument below is true only
        // for a network fix.
        mLastLocation = location;
        ((FindingActivity) getActivity()).locationReceived(location, LocationManager.NETWORK_PROVIDER.equals(location.getProvider()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The heading is the direction the back camera faces with the phone held upright, in degrees
     * clockwise from magnetic north, 0 to 360 (the range of MapUtils.calculateBearing). It is
     * handed on only after the first location fix, since FindingActivity needs the distances that
     * locationReceived stores.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The reading is copied because the platform may reuse SensorEvent objects.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }
        // Stops until there is at least one reading of each sensor and at least one fix.
        if (mGravity == null || mGeomagnetic == null || mLastLocation == null) {
            return;
        }
        float[] r = new float[9];
        // getRotationMatrix returns false when the readings give no usable orientation, for
        // instance in free fall; that event is then skipped.
        if (!SensorManager.getRotationMatrix(r, null, mGravity, mGeomagnetic)) {
            return;
        }
        float[] remapped = new float[9];
        // Maps device X to world X and device Y to world Z, so that getOrientation reports the
        // azimuth for the upright pose described above.
        SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        float[] orientation = new float[3];
        SensorManager.getOrientation(remapped, orientation);
        // orientation[0] is the azimuth in radians, from -π to π.
        double heading = Math.toDegrees(orientation[0]);
        // Folds the negative half into 0 to 360, e.g. -90° becomes 270°.
        if (heading < 0) {
            heading += 360;
        }
        ((FindingActivity) getActivity()).azimuthChanged(mLastLocation, heading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
