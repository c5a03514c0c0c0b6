/*
 * Shows devices on an osmdroid map with one marker per device, keyed by IMEI, and drives a control
 * panel for the selected device. onCreate reads the IMEI and initial images from the arguments.
 * onCreateView then builds the panel and the map, places markers from DataCacheManager and selects
 * the current device. newSnapshotReceived moves the markers of untracked devices and draws a short
 * two-part tail for each. trackingReceived extends the green path of the tracked device and feeds
 * a step animation, which a one-thread scheduler times and mHandler applies. mCurrentImei
 * (selected device) and mTrackingImei (followed device) are shared state, changed by selectMarker
 * and trackingUiClicked.
 */
package com.solvavia.tracker.map.osm;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvavia.tracker.R;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.POIGEODataAPI;
import com.solvavia.tracker.map.BaseMapFragment;
import com.solvavia.tracker.map.MapUtils;
import com.solvavia.tracker.map.MapViewFragmentInteractionListener;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ControlPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Serves as its own listener for control panel buttons, marker clicks and map taps.
 */
public class OSMFragment extends BaseMapFragment implements ControlPanel.ControlPanelListener, Marker.OnMarkerClickListener, MapEventsReceiver {

    private MapView osmMap;
    private IMapController osmViewController;
    /**
     * Filled by createMarker; other methods look markers up here by IMEI, so a device without an
     * entry cannot be selected, moved or animated.
     */
    private ConcurrentHashMap<String, Marker> mMarkerMap = new ConcurrentHashMap<>(8);
    /**
     * Set by createMarker when the new marker's IMEI equals mCurrentImei, and by selectMarker.
     */
    private Marker mSelectedMarker;
    private ControlPanel mControlPanel;
    /**
     * The device shown in the panel; when it is empty at build time the panel starts hidden.
     */
    private String mCurrentImei;
    /**
     * Panel images shown before cached status is applied; both stay 0 when the fragment was
     * created without an IMEI.
     */
    private int mInitArmStatusImg;
    private int mInitEngineStatusImg;

    /**
     * Snapshots for this device go to trackingReceived instead of moving its marker in
     * newSnapshotReceived; null while nothing is tracked.
     */
    private String mTrackingImei;
    private PathOverlay pathOverlay;
    /**
     * Every tracking snapshot received so far; playIndexOf is the first one not yet added to the
     * path, so each is drawn once.
     */
    private List<JSONObject> mTrackingSnapshots = new ArrayList<>(4);
    private int playIndexOf;
    private Handler mHandler = new Handler();
    /**
     * Points between the marker and its latest target; smallStepIndex is the next one to show. It
     * stays null until the first tracking snapshot, and that first list starts the step chain.
     */
    private List<GeoPoint> smallStepPoint;
    private Integer smallStepIndex = 0;
    /**
     * Parking and alarm markers made during tracking, kept so trackingUiClicked can take them off
     * the map.
     */
    private List<Marker> alertMarkerList = new ArrayList<>();

    /**
     * Marker whose info window is open, so a map tap or another marker click can close it.
     */
    private Marker showInfoMarker;
    /**
     * Per IMEI, the latest snapshots, capped at three by newSnapshotReceived.
     */
    private Map<String, Queue<JSONObject>> last2PointMap = new HashMap<>();
    /**
     * Per IMEI, two tail overlays: index 0 solid green, index 1 translucent green.
     */
    private Map<String, List<PathOverlay>> tailLineMap = new HashMap<>();

    /**
     * One thread times animation steps; onDestroy shuts it down, which ends the chain.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);

    /**
     * With an empty IMEI no arguments are set, so onCreate leaves every field at its default.
     */
    public static OSMFragment newInstance(String imei) {
        OSMFragment fragment = new OSMFragment();
        if (!TextUtils.isEmpty(imei)) {
            Bundle args = new Bundle();
            args.putString("current_device_imei", imei);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public static OSMFragment newInstance(String imei, int initArmStatusImgRes, int initEngineStatusImgRes) {
        OSMFragment fragment = new OSMFragment();
        if (!TextUtils.isEmpty(imei)) {
            Bundle args = new Bundle();
            args.putString("current_device_imei", imei);
            args.putInt("armStatusImg", initArmStatusImgRes);
            args.putInt("engineStatusImg", initEngineStatusImgRes);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public OSMFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A device given at creation is both selected and tracked from the start.
            mCurrentImei = bundle.getString("current_device_imei", null);
            if (!TextUtils.isEmpty(mCurrentImei)) {
                mTrackingImei = mCurrentImei;
            }
            // The fallback images apply when the one-argument newInstance was used.
            mInitArmStatusImg = bundle.getInt("armStatusImg", R.mipmap.ic_arm_disarm_unabled);
            mInitEngineStatusImg = bundle.getInt("engineStatusImg", R.mipmap.ic_engine_offline);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_osm_map, container, false);
        osmMap = (MapView) rootView.findViewById(R.id.osmMapView);
        // Order matters: initTracking calls selectMarker, which writes to mControlPanel and uses
        // osmViewController, and it looks up the marker that setupMapIfNeeded creates.
        buildControlPanel(rootView);
        setupMapIfNeeded();
        initTracking();
        return rootView;
    }

    private void setupMapIfNeeded() {

        osmViewController = osmMap.getController();
        // The map type comes from default shared preferences, falling back to the street key when
        // nothing is stored.
        String provider = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", MyTileSourceManager.MAP_TYPE_KEY_GOOGLE_STREET);
        osmMap.setTileSource(MyTileSourceManager.getTileSource(provider));
        osmMap.setBuiltInZoomControls(false);
        osmMap.setMultiTouchControls(true);
        // Added before any marker, so osmdroid draws the path beneath the markers.
        pathOverlay = new PathOverlay(Color.GREEN, getActivity());
        Paint pathPaint = pathOverlay.getPaint();
        pathPaint.setStrokeWidth(5.0f);
        osmMap.getOverlays().add(pathOverlay);

        osmViewController.setZoom(16);
        // Routes map taps to singleTapConfirmedHelper and long presses to longPressHelper.
        MapEventsOverlay mapOverLay = new MapEventsOverlay(getActivity(), this);
        osmMap.getOverlays().add(mapOverLay);

        // The current device's marker is made at once, so initTracking finds it in mMarkerMap; the
        // other markers arrive later through mHandler.
        if (!TextUtils.isEmpty(mCurrentImei)) {
            JSONObject dataObject = DataCacheManager.instance().getByImei(mCurrentImei);
            try {
                if (dataObject != null) createMarker(dataObject.getString("imei"), dataObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Add other device markers
         */
        addOtherDeviceMarker(mCurrentImei);
        // POI and geofence markers are fetched for the current IMEI.
        addPOIGEOMarker(mCurrentImei);
    }

    /**
     * Posted to mHandler, so the markers are added on the handler's thread after the view is
     * built. The cached list is copied first so iteration does not share the cache's list.
     */
    private void addOtherDeviceMarker(final String curImei) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JSONObject> listData = DataCacheManager.instance().getObjects();
                List<JSONObject> data = new ArrayList<>();
                data.addAll(listData);
                for (JSONObject item : data) {
                    try {

                        if (item.getString("imei").equals(curImei)) {
                            continue;
                        }
                        createMarker(item.getString("imei"), item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Places the marker at status lat/lng with its bottom edge on the point. The title holds the
     * IMEI, which selectMarker and onMarkerClick read back. Returns null when status, lat or lng
     * is missing.
     */
    private Marker createMarker(String itemImei, JSONObject dataObject) {
        Marker markerDevice = new Marker(osmMap);
        try {
            JSONObject statusJsonObject = dataObject.getJSONObject("status");
            markerDevice.setPosition(new GeoPoint(statusJsonObject.getDouble("lat"), statusJsonObject.getDouble("lng")));
            markerDevice.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), itemImei, Utils.getTrackingOverLayImageResName(dataObject)));
            markerDevice.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            osmMap.getOverlays().add(markerDevice);
            markerDevice.setTitle(itemImei);
            CarInfoWindow carInfoWindow = new CarInfoWindow(osmMap, getActivity());
            carInfoWindow.setImei(itemImei);
            markerDevice.setOnMarkerClickListener(this);
            markerDevice.setInfoWindow(carInfoWindow);
            // A second call for the same IMEI replaces the entry here.
            mMarkerMap.put(itemImei, markerDevice);
            if (itemImei.equals(mCurrentImei)) {
                mSelectedMarker = markerDevice;
            }
            return markerDevice;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resets playback and selects the current device. The icon is refreshed here because
     * createMarker already set mSelectedMarker to this marker, so selectMarker skips its own icon
     * branch.
     */
    private void initTracking() {
        playIndexOf = 0;
        if (!TextUtils.isEmpty(mCurrentImei)) {
            JSONObject dataObject = DataCacheManager.instance().getByImei(mCurrentImei);
            Marker marker = mMarkerMap.get(mCurrentImei);
            if (marker != null) {
                marker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), mCurrentImei, Utils.getTrackingOverLayImageResName(dataObject)));
                selectMarker(marker);
            }
        }
    }

    /**
     * Marker must be non-null. Only on a change of selection does it restore the old marker's
     * icon, switch mCurrentImei to the new title and set the activity title from config.name
     * ("Unknown" if absent). Centering, the info window and the panel update always run, even when
     * the same marker is selected again.
     */
    private void selectMarker(Marker marker) {
        if (mSelectedMarker != marker || mSelectedMarker == null) {
            if (mSelectedMarker != null) {
                String imei = mSelectedMarker.getTitle();
                JSONObject dataObject = DataCacheManager.instance().getByImei(imei);
                mSelectedMarker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), imei, Utils.getTrackingOverLayImageResName(dataObject)));
            }
            mSelectedMarker = marker;
            mCurrentImei = marker.getTitle();
            JSONObject dataObject = DataCacheManager.instance().getByImei(mCurrentImei);
            if (dataObject != null) {
                try {

                    JSONObject configJsonObject = dataObject.getJSONObject("config");
                    mSelectedMarker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), mCurrentImei, Utils.getTrackingOverLayImageResName(dataObject)));
                    getActivity().setTitle(configJsonObject.optString("name", "Unknown"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        osmViewController.animateTo(marker.getPosition());
        marker.showInfoWindow();
        showInfoMarker = marker;
        // The tag lets panel handlers read which device the panel is for.
        mControlPanel.layout().setTag(R.id.TAG_IMEI, mCurrentImei);
        // Light grey marks the selected device as the one being tracked, heavy grey otherwise.
        mControlPanel.setTrackingImg((mCurrentImei.equals(mTrackingImei) ? R.mipmap.ic_tracking_light_grey : R.mipmap.ic_tracking_heavy_grey));
        mControlPanel.layout().setVisibility(View.VISIBLE);
        initControlPanelImg();
    }

    private void buildControlPanel(View rootView) {
        mControlPanel = new ControlPanel(getActivity());
        RelativeLayout.LayoutParams btnPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The root layout must be a RelativeLayout; the panel is pinned to the map's bottom edge.
        btnPanelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.osmMapView);
        ((RelativeLayout) rootView).addView(mControlPanel.layout(), btnPanelLayoutParams);
        if (TextUtils.isEmpty(mCurrentImei)) {
            mControlPanel.layout().setVisibility(View.GONE);
        }
        // Argument images first, then initControlPanelImg overrides them when the cache has the
        // device.
        setControlPanelBtnStatus(mInitArmStatusImg, mInitEngineStatusImg);
        initControlPanelImg();
        mControlPanel.setListener(this);
    }

    private void initControlPanelImg() {
        // Returns without change when nothing is selected or the cache has no entry.
        JSONObject dataObject = TextUtils.isEmpty(mCurrentImei) ? null : DataCacheManager.instance().getByImei(mCurrentImei);
        if (dataObject == null) return;
        try {
            String model = dataObject.optString("model");
            JSONObject statusJsonObject = dataObject.getJSONObject("status");
            int isAntithefted = statusJsonObject.optInt("antithefted_status");
            int isACC = statusJsonObject.optInt("acc");
            // Accepts online as true or as 1; for "online":1, optBoolean gives false but optInt
            // gives 1, so the device counts as online.
            int isOnline = statusJsonObject.optBoolean("online") || (statusJsonObject.optInt("online") == 1) ? 1 : 0;
            // Flags missing from status read as 0 through optInt.
            int relayStatus = statusJsonObject.optInt("relay");
            mControlPanel.setArmImg(Utils.getArmStatusImg(model, isAntithefted, isACC, isOnline));
            mControlPanel.setMobilizeImg(Utils.getEngineStatusImg(model, relayStatus, isOnline));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void newSnapshotReceived(JSONObject data) {
        Log.d("snapshots", data.toString());
        if (osmMap != null) {
            try {
                String imei = data.getString("imei");
                JSONObject statusObject = data.getJSONObject("status");
                if (!last2PointMap.containsKey(imei)) {
                    LinkedList<JSONObject> last2Queue = new LinkedList<>();
                    last2PointMap.put(imei, last2Queue);
                }
                Queue<JSONObject> queue = last2PointMap.get(imei);
                // Trims before adding; a queue of three drops its oldest and holds three again
                // after the offer.
                if (queue.size() >= 3) {
                    queue.poll();
                }
                queue.offer(data);
                // The tracked device's queue is still updated, but its marker is moved only by the
                // tracking animation.
                if (!imei.equals(mTrackingImei)) {
                    Marker marker = mMarkerMap.get(imei);
                    if (marker == null) {
                        createMarker(imei, data);
                    } else {
                        marker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), imei, Utils.getTrackingOverLayImageResName(data)));
                        marker.setPosition(new GeoPoint(statusObject.getDouble("lat"), statusObject.getDouble("lng")));
                    }
                    if (!TextUtils.isEmpty(mCurrentImei)) mControlPanel.layout().setVisibility(View.VISIBLE);
                    // Tail overlays are made once per IMEI, then cleared and redrawn on every
                    // snapshot.
                    if (!tailLineMap.containsKey(imei)) {
                        List<PathOverlay> pathList = new ArrayList<>();
                        PathOverlay part1 = new PathOverlay(Color.GREEN, getActivity());
                        Paint pathPaint = part1.getPaint();
                        pathPaint.setStrokeWidth(5.0f);
                        osmMap.getOverlays().add(part1);
                        pathList.add(part1);
                        PathOverlay part2 = new PathOverlay(Color.argb(50, 0, 255, 0), getActivity());
                        Paint pathPaint2 = part2.getPaint();
                        pathPaint2.setStrokeWidth(5.0f);
                        osmMap.getOverlays().add(part2);
                        pathList.add(part2);
                        tailLineMap.put(imei, pathList);
                    }
                    List<PathOverlay> pathList = tailLineMap.get(imei);
                    PathOverlay pathOverlay1 = pathList.get(0);
                    pathOverlay1.clearPath();
                    PathOverlay pathOverlay2 = pathList.get(1);
                    pathOverlay2.clearPath();

                    // With snapshots s0, s1, s2 the translucent line runs s0 to s1 and the solid
                    // line s1 to s2, so the newest segment is solid; with fewer than three both
                    // lines stay cleared.
                    Object[] last2Array = queue.toArray();
                    if (last2Array.length > 2) {
                        JSONObject queue1DataObject = (JSONObject) last2Array[0];
                        JSONObject queue1StatusObject = queue1DataObject.getJSONObject("status");
                        GeoPoint point1 = new GeoPoint(queue1StatusObject.getDouble("lat"), queue1StatusObject.getDouble("lng"));
                        pathOverlay2.addPoint(point1);

                        GeoPoint point2;
                        JSONObject queue2DataObject = (JSONObject) last2Array[1];
                        JSONObject queue2StatusObject = queue2DataObject.getJSONObject("status");
                        point2 = new GeoPoint(queue2StatusObject.getDouble("lat"), queue2StatusObject.getDouble("lng"));
                        pathOverlay2.addPoint(point2);

                        if (last2Array.length >= 3) {
                            GeoPoint point3;
                            JSONObject queue3DataObject = (JSONObject) last2Array[2];
                            JSONObject queue3StatusObject = queue3DataObject.getJSONObject("status");
                            point3 = new GeoPoint(queue3StatusObject.getDouble("lat"), queue3StatusObject.getDouble("lng"));

                            pathOverlay1.addPoint(point2);
                            pathOverlay1.addPoint(point3);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void trackingReceived(JSONObject data) {
        // Snapshots are ignored unless a device is tracked and the map exists.
        if (!TextUtils.isEmpty(mTrackingImei) && osmMap != null) {
            mTrackingSnapshots.add(data);
            if (data != null) {
                try {
                    Marker marker = mMarkerMap.get(mTrackingImei);
                    // Read once before the loop, so a closed window is reopened on each pass but
                    // an open one is left as is.
                    boolean infoWindowShown = marker.isInfoWindowShown();
                    // Draws every snapshot from playIndexOf to the end, so several snapshots
                    // arriving between calls are all added to the path.
                    while (playIndexOf < mTrackingSnapshots.size()) {
                        JSONObject item = mTrackingSnapshots.get(playIndexOf);
                        JSONObject statusObject = item.getJSONObject("status");
                        GeoPoint endPoint = new GeoPoint(
                                statusObject.getDouble("lat"), statusObject.getDouble("lng")
                        );
                        pathOverlay.addPoint(endPoint);
                        // The marker for the previous snapshot is posted to mHandler; the first
                        // snapshot gets none here.
                        if (playIndexOf > 0) {
                            int segmentIdx = playIndexOf - 1;
                            final JSONObject addObject = mTrackingSnapshots.get(segmentIdx);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    addParkingAndAlarmImage(addObject);
                                }
                            });
                        }
                        smallStepIndex = 0;
                        boolean firstSteps = smallStepPoint == null;
                        // Each snapshot replaces the step list from the marker's current position
                        // and resets the index, so the running animation is redirected rather than
                        // queued; when one call draws several snapshots only the last list is
                        // kept.
                        smallStepPoint = OSMMapUtils.getEquidistantPoint(marker.getPosition(), endPoint, 24);
                        marker.setIcon(MapUtils.getDeviceIconDrawable(getActivity(), item.optString("imei"), Utils.getTrackingOverLayImageResName(data)));
                        // The delay spreads the steps over about two seconds. If 24 points are
                        // returned, that is 2000 / 27 = 74 ms per step with integer division. The
                        // step chain reschedules itself, so only the first list starts it.
                        if (firstSteps)
                            mScheduler.schedule(new SmallStepTask(), 2000 / (smallStepPoint.size() + 3), TimeUnit.MILLISECONDS);
                        if (!infoWindowShown) {
                            marker.showInfoWindow();
                            showInfoMarker = marker;
                        }
                        playIndexOf++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        // Closes the open info window and consumes the tap.
        if (showInfoMarker != null) {
            showInfoMarker.closeInfoWindow();
            showInfoMarker = null;
        }
        return true;//consumed this event
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        // Returns false, so a long press is not consumed here.
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // POI and geofence markers carry these fixed titles; their window is closed and false
        // reports the click as not handled.
        if (marker.getTitle() != null && (marker.getTitle().equals("this is a poi") || marker.getTitle().equals("this is a geo"))) {
            marker.closeInfoWindow();
            return false;
        } else {
            if (showInfoMarker != null) {
                showInfoMarker.closeInfoWindow();
            }
            // Clicking the marker whose window is open closes it; any other marker's window opens.
            if (marker != showInfoMarker) {
                marker.showInfoWindow();
                showInfoMarker = marker;
            } else {
                showInfoMarker = null;
            }
            return true;
        }
    }

    /**
     * Runs on the scheduler thread and only posts, so the marker and camera changes happen on
     * mHandler's thread.
     */
    private class SmallStepTask implements Runnable {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    animateSmallStep();
                }
            });
        }
    }

    private void animateSmallStep() {
        // Scheduling on a shut-down executor throws RejectedExecutionException, so this check ends
        // the chain after onDestroy.
        if (mScheduler.isShutdown()) return;
        // Past the last point nothing moves, but the chain keeps rescheduling at the same interval
        // until a new list resets smallStepIndex.
        if (smallStepIndex < smallStepPoint.size()) {
            try {
                Marker marker = mMarkerMap.get(mTrackingImei);
                final GeoPoint nextGeoPoint = smallStepPoint.get(smallStepIndex);
                marker.setPosition(nextGeoPoint);
                // The camera follows each step, keeping the tracked device centred.
                osmViewController.animateTo(nextGeoPoint);
                marker.showInfoWindow();
                showInfoMarker = marker;
                smallStepIndex++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mScheduler.schedule(new SmallStepTask(), 2000 / (smallStepPoint.size() + 3), TimeUnit.MILLISECONDS);
    }

    public void addParkingAndAlarmImage(JSONObject trackingData) {

        try {
            JSONObject statusObject = trackingData.getJSONObject("status");
            // cur_event is 0 when absent; the device counts as parked only when acc is exactly 0,
            // and a missing acc reads as -1.
            long curEvent = statusObject.has("cur_event") ? statusObject.optLong("cur_event") : 0l;
            boolean isParked = statusObject.optInt("acc", -1) == 0;

            double lat = statusObject.optDouble("lat");
            double lng = statusObject.optDouble("lng");
            String itemImei = trackingData.optString("imei");
            // OSMMapUtils decides whether a marker is needed; a null result adds nothing.
            Marker alertMarker = OSMMapUtils.addParkingAndAlarmImage(curEvent, isParked, lat, lng, itemImei, osmMap, getActivity());
            if (alertMarker != null) {
                CarInfoWindow carInfoWindow = new CarInfoWindow(osmMap, getActivity());
                carInfoWindow.setImei(itemImei);
                // The info window is filled at once with this snapshot's data.
                carInfoWindow.onOpen(trackingData);
                alertMarker.setOnMarkerClickListener(this);
                alertMarker.setInfoWindow(carInfoWindow);
                alertMarkerList.add(alertMarker);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void selectOverlay(String imei) {
        // The device must already have a marker in mMarkerMap.
        selectMarker(mMarkerMap.get(imei));
    }

    @Override
    public void setControlPanelBtnStatus(int armImg, int mobilizeImg) {
        mControlPanel.setArmImg(armImg);
        mControlPanel.setMobilizeImg(mobilizeImg);
    }

    @Override
    public void switchMapLayer(final String tileName) {
        if (osmMap != null) {
            osmMap.setTileSource(MyTileSourceManager.getTileSource(tileName));
            // Reselecting re-centres the map and reopens the window once the tile source has
            // changed.
            if (mSelectedMarker != null) selectOverlay(mCurrentImei);
        }
    }

    private void addPOIGEOMarker(String imei) {
        List<JSONObject> allPOIList = POIGEODataAPI.getInstance().getPoi(imei);
        List<JSONObject> allGEOList = POIGEODataAPI.getInstance().getGeofence(imei);
        // initData runs after both lists are fetched.
        POIGEODataAPI.getInstance().initData();
        for (JSONObject poiJSON : allPOIList) {
            // Setting this fragment as listener lets onMarkerClick recognise POI markers by their
            // title.
            Marker poiMarker = OSMMapUtils.addPOIMarker(poiJSON, osmMap, getActivity());
            poiMarker.setOnMarkerClickListener(this);
        }
        for (JSONObject geofenceJSON : allGEOList) {
            Marker geoMarker = OSMMapUtils.addGEOMaker(geofenceJSON, osmMap, getActivity());
            geoMarker.setOnMarkerClickListener(this);
        }
    }

    @Override
    public void reviewUiClicked(View v) {
        ((MapViewFragmentInteractionListener) getActivity()).reviewRequest(mCurrentImei);
    }

    @Override
    public void lockUiClicked(View v) {
        ((MapViewFragmentInteractionListener) getActivity()).onAntitheftedClicked(mControlPanel);
    }

    @Override
    public void mobilizeUiClicked(View v) {
        ((MapViewFragmentInteractionListener) getActivity()).onRelayClicked(mControlPanel);
    }

    @Override
    public void trackingUiClicked(View v) {

        ((MapViewFragmentInteractionListener) getActivity()).onTrackingClicked(mCurrentImei);
        // Alert markers are removed whether tracking stops or moves to another device.
        for (Marker marker : alertMarkerList) {
            osmMap.getOverlays().remove(marker);
        }
        alertMarkerList.clear();
        // The button toggles: the tracked device stops tracking, any other device starts.
        if (mCurrentImei.equals(mTrackingImei)) {
            playIndexOf = 0;
            mTrackingImei = null;
            mTrackingSnapshots.clear();
            pathOverlay.clearPath();
            mControlPanel.setTrackingImg(R.mipmap.ic_tracking_heavy_grey);
        } else {
            // A device tracked before gives up its path and snapshots to the new one.
            playIndexOf = 0;
            mTrackingSnapshots.clear();
            pathOverlay.clearPath();
            mTrackingImei = mCurrentImei;
            // The path restarts at the device's cached position; a device missing from the cache
            // cannot start tracking here.
            JSONObject dataObject = DataCacheManager.instance().getByImei(mTrackingImei);
            try {
                JSONObject statusJsonObject = dataObject.getJSONObject("status");
                GeoPoint startPoint = new GeoPoint(
                        statusJsonObject.getDouble("lat"), statusJsonObject.getDouble("lng")
                );
                pathOverlay.addPoint(startPoint);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mControlPanel.setTrackingImg(R.mipmap.ic_tracking_light_grey);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the map's child views, such as open info windows.
        osmMap.removeAllViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops pending steps; steps already posted stop at animateSmallStep's
        // isShutdown check.
        mScheduler.shutdownNow();
    }
}
