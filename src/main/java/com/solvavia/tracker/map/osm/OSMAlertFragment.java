/*
 * Rebuilds a single notification on the map. newInstance stores the notification id in the
 * arguments, onCreate reads it back, and onCreateView sets up the map from the saved map_type and
 * then looks the row up by that id. showNotification turns the row into the JSON item the bubble
 * reads, puts any stored address in the geocoding cache, and places either an alarm or parking
 * flag or the device icon. It then centres the map on that marker and opens the bubble.
 */
package com.solvavia.tracker.map.osm;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavia.tracker.R;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.map.BaseMapFragment;
import com.solvavia.tracker.map.MapUtils;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Shows one stored notification on the map: its alarm or parking flag at the reported position
 * with the AlertCarInfoWindow bubble open. The host (MessagesActivity) marks the notification
 * read. Live snapshots, tracking and the control panel do not apply here.
 */
public class OSMAlertFragment extends BaseMapFragment {

    private static final String NOTIFICATION_ID = "notification_id";

    private MapView osmMap;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private long mNotificationId;

    public static OSMAlertFragment newInstance(long notificationId) {
        OSMAlertFragment fragment = new OSMAlertFragment();
        Bundle args = new Bundle();
        args.putLong(NOTIFICATION_ID, notificationId);
        // Arguments survive the fragment being recreated, which constructor parameters would not.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so the id has to
     * travel in the arguments.
     */
    public OSMAlertFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mNotificationId = bundle.getLong(NOTIFICATION_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_osm_map, container, false);
        osmMap = (MapView) rootView.findViewById(R.id.osmMapView);
        // The Google street layer is the default when no map type is saved.
        String provider = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", MyTileSourceManager.MAP_TYPE_KEY_GOOGLE_STREET);
        osmMap.setTileSource(MyTileSourceManager.getTileSource(provider));
        osmMap.setBuiltInZoomControls(false);
        osmMap.setMultiTouchControls(true);
        // Zoom 16 gives a street-level view around the notification's position.
        osmMap.getController().setZoom(16);

        // With no stored notification of this id the map stays empty.
        List<TrackerNotification> result = new NotificationDataHelper(getActivity()).queryById(mNotificationId);
        if (result.size() > 0) {
            showNotification(result.get(0));
        }
        return rootView;
    }

    private void showNotification(TrackerNotification notification) {
        JSONObject item = new JSONObject();
        try {
            // The keys AlertCarInfoWindow reads; "id" is the snapshot pid that a geocoded address
            // is sent back for. A notification carries no parking duration, so there is no
            // userData.
            item.put("imei", notification.getImei());
            item.put("name", notification.getName());
            item.put("alarm", notification.getAlert_code());
            item.put("speed", notification.getSpeed());
            // getDate must not be null here, and the time goes in as epoch milliseconds.
            item.put("date", notification.getDate().getTime());
            item.put("latitude", notification.getLat());
            item.put("longitude", notification.getLng());
            item.put("id", notification.getPid());
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite double such as a NaN latitude, and
            // the item is then left partly filled.
            e.printStackTrace();
        }
        // A stored address is put in the geocoding cache under its "lat,lng" key so the bubble
        // shows it instead of looking it up again.
        if (!TextUtils.isEmpty(notification.getAddr())) {
            ReverseGeocoding.cache().put(new ReverseGeocoding.Coord(notification.getLat(), notification.getLng()).toString(), notification.getAddr());
        }

        AlertCarInfoWindow infoWindow = new AlertCarInfoWindow(osmMap, getActivity());
        infoWindow.setImei(notification.getImei());
        // Fills the bubble now; the marker later opens it with itself as the item, which
        // AlertCarInfoWindow ignores, so the text stays.
        infoWindow.onOpen(item);

        long alarm = notification.getAlert_code();
        // Bit value 2 of the alert code marks parking; for example, code 6 (binary 110) is parking
        // and code 4 is not.
        boolean isParking = (alarm & 2L) == 2L;
        Marker marker = OSMMapUtils.addParkingAndAlarmImage(alarm, isParking,
                notification.getLat(), notification.getLng(), notification.getImei(), osmMap, getActivity());
        // Neither an alert nor parking: the device icon marks the position instead of a flag.
        if (marker == null) {
            marker = new Marker(osmMap);
            marker.setPosition(new GeoPoint(notification.getLat(), notification.getLng()));
            // Utils.getReviewOverLayImageResName picks the icon from the item built above.
            marker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), notification.getImei(), Utils.getReviewOverLayImageResName(item)));
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            osmMap.getOverlays().add(marker);
        }
        // The bubble is attached to whichever marker was placed, so it opens over the flag and
        // over the device icon alike.
        marker.setInfoWindow(infoWindow);
        osmMap.getController().setCenter(marker.getPosition());
        marker.showInfoWindow();
    }

    @Override
    public void newSnapshotReceived(JSONObject data) {
    }

    @Override
    public void trackingReceived(JSONObject data) {
    }

    @Override
    public void selectOverlay(String imei) {
    }

    @Override
    public void setControlPanelBtnStatus(int armImg, int mobilizeImg) {
    }

    @Override
    public void switchMapLayer(String mapTypeKey) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the views attached to the map, such as the open bubble, when the fragment's view
        // goes away.
        osmMap.removeAllViews();
    }
}
