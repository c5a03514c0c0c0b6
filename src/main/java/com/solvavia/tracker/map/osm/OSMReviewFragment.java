/*
 * Plays back a device's recorded track on an osmdroid map, moving one marker along the route with
 * an info bubble. History arrives in batches through historyReceived, which appends snapshots to a
 * shared list and draws them as a green path. requestFinished marks the end of loading, stores
 * parking durations and adds alarm markers. Playback runs on a two-thread scheduler whose tasks
 * post their work to a Handler: animateStep advances mCurrPlayIndex one snapshot at a time and
 * grows a blue walked path, while a chain of small-step tasks slides the marker between points.
 * The seek bar both mirrors and sets mCurrPlayIndex, and the info window reads that same index.
 */
package com.solvavia.tracker.map.osm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvavia.tracker.R;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.POIGEODataAPI;
import com.solvavia.tracker.map.BaseReviewFragment;
import com.solvavia.tracker.map.MapUtils;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.map.ReviewFragmentInteractionListener;
import com.solvavia.tracker.model.GEODic;
import com.solvavia.tracker.model.POIDic;
import com.solvavia.tracker.util.Utils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class OSMReviewFragment extends BaseReviewFragment implements Marker.OnMarkerClickListener, MapEventsReceiver {

    /**
     * Snapshots in arrival order; an index into this list is the playback position.
     * Collections.synchronizedList locks single calls such as add, get and size, but the loops
     * below still read it index by index.
     */
    private List<JSONObject> mReviewSnapshots = Collections.synchronizedList(new ArrayList<JSONObject>(50));

    /**
     * Alarm and parking markers added by addParkingAndAlarmImage, kept so clearMapLayer can take
     * them off the map.
     */
    private List<Marker> alertMarkerList = new ArrayList<>();

    /**
     * Index of the snapshot the next animateStep shows; the seek bar also sets it, and stop and
     * clear reset it to 0.
     */
    private Integer mCurrPlayIndex = 0;
    private Integer smallStepIndex = 0;
    private Marker mMarker;
    private MapView osmMap;
    private IMapController osmViewController;
    private PathOverlay pathOverlay;
    private PathOverlay walkedPathOverlay;
    private boolean mPlaying;


    private String mCurrentImei;
    private String deviceName;

    private ImageView playBtn;
    private Marker showInfoMarker;
    private POIDic poiDic;
    private GEODic geoDic;
    /**
     * Interpolated points between the marker's position and the current snapshot, rebuilt on every
     * main step; smallStepIndex walks through them.
     */
    private List<GeoPoint> smallStepPoint;
    /**
     * Multiplies every delay: a main step waits playBackSpeed * 1500 ms, so 1 gives 1.5 s and 2
     * gives 3 s, and a larger value plays slower.
     */
    private double playBackSpeed = 1;

    /**
     * Mileage of the first snapshot and of the last one received; the info window shows distance
     * from the first and the total between them.
     */
    private long firstPointMileage = 0;
    private long lastPointMileage = 0;
    /**
     * Set by requestFinished so that animateStep stops playback when it passes the last snapshot
     * instead of polling for more.
     */
    private boolean mFinished;
    private ScheduledFuture mPlayFuture;
    private SeekBar seekBar;
    /**
     * The scheduler only times tasks; each task posts its work to mHandler, which is bound to the
     * looper of the thread that constructs the fragment, so map and view changes run there.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(2);
    private Handler mHandler = new Handler();
    /**
     * True after one acc-off snapshot has been shown, so the next acc-off step skips ahead.
     */
    private boolean isFirstAccOff = false;
    /**
     * Set just before seekBar.setMax so the progress callback that setMax may fire leaves the
     * walked path alone; the callback clears it again.
     */
    private boolean isSetMaxSize = false;

    public OSMReviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments (newInstance got an empty imei) mCurrentImei stays null.
        if (args != null) {
            mCurrentImei = args.getString("current_device_imei", null);
            JSONObject deviceJson = DataCacheManager.instance().getByImei(mCurrentImei);
            // Device name comes from the cached entry's config, URL-decoded, and is empty when the
            // config has no name.
            deviceName = URLDecoder.decode(deviceJson.optJSONObject("config").optString("name", ""));
        }
        firstPointMileage = 0;
        lastPointMileage = 0;
        // Needed for onOptionsItemSelected to receive the play and stop items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_osm_review, container, false);
        osmMap = (MapView) rootView.findViewById(R.id.osmMapView);
        // The map and its overlays are set up before the seek bar listener, which uses
        // walkedPathOverlay.
        setupMapIfNeeded();
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        return rootView;
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A jump to another index clears the walked path, since it was built step by step and
            // no longer matches. animateStep sets progress to the index it is already at, so its
            // updates keep the path, but they still place the marker at that snapshot at once.
            if (progress != mCurrPlayIndex && !isSetMaxSize) {
                    walkedPathOverlay.clearPath();
            }
            isSetMaxSize = false;
            mCurrPlayIndex = progress;
            // Progress can reach the max, which equals the list size; playReviewMarker places
            // nothing for that index.
            playReviewMarker(mCurrPlayIndex);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    public static OSMReviewFragment newInstance(String imei) {
        OSMReviewFragment fragment = new OSMReviewFragment();

        // A null or empty imei leaves the fragment without arguments.
        if (!TextUtils.isEmpty(imei)) {
            Bundle bundle = new Bundle();
            bundle.putString("current_device_imei", imei);
            fragment.setArguments(bundle);
        }
        return fragment;
    }


    private void setupMapIfNeeded() {
        osmViewController = osmMap.getController();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Tile source comes from the "map_type" preference, defaulting to the Google street key.
        String mapType = pref.getString("map_type", MyTileSourceManager.MAP_TYPE_KEY_GOOGLE_STREET);
        ITileSource source = MyTileSourceManager.getTileSource(mapType);
        osmMap.setTileSource(source);
        osmMap.setBuiltInZoomControls(false);
        osmMap.setMultiTouchControls(true);
        pathOverlay = new PathOverlay(Color.GREEN, getActivity());
        pathOverlay.getPaint().setStrokeWidth(5f);
        // Overlays draw in list order, so the blue walked path is added after the green full path
        // and draws over it; the main marker is added later and draws above both.
        osmMap.getOverlays().add(pathOverlay);
        walkedPathOverlay = new PathOverlay(Color.BLUE, getActivity());
        walkedPathOverlay.getPaint().setStrokeWidth(5f);
        osmMap.getOverlays().add(walkedPathOverlay);
        osmViewController.setZoom(16);
        MapEventsOverlay eventsOverlay = new MapEventsOverlay(getActivity(), this);
        osmMap.getOverlays().add(eventsOverlay);
        // Posting defers the callback until after onCreateView; the hosting activity must
        // implement ReviewFragmentInteractionListener or the cast throws.
        osmMap.post(new Runnable() {
            @Override
            public void run() {

                ((ReviewFragmentInteractionListener) getActivity()).fragmentMapViewCreated();
            }
        });
        addPOIGEOMarker(mCurrentImei);
        osmMap.invalidate();
    }


    /**
     * Puts a marker for each POI and geofence of the device on the map, each with this fragment as
     * click listener so onMarkerClick can recognise them by title.
     */
    private void addPOIGEOMarker(String imei) {
        List<JSONObject> POIList = POIGEODataAPI.getInstance().getPoi(imei);
        List<JSONObject> GEOList = POIGEODataAPI.getInstance().getGeofence(imei);

        POIGEODataAPI.getInstance().initData();

        for (JSONObject poiObj : POIList) {
            Marker marker = OSMMapUtils.addPOIMarker(poiObj, osmMap,getActivity());
            marker.setOnMarkerClickListener(this);

        }

        for (JSONObject geoObj : GEOList) {
            Marker marker = OSMMapUtils.addGEOMaker(geoObj, osmMap,getActivity());
            marker.setOnMarkerClickListener(this);
        }
    }


    /**
     * Returns the map to the empty state that historyReceived treats as a first batch. The main
     * marker stays but its bubble closes, and the setProgress(0) callback finds no snapshot in the
     * empty list and places nothing.
     */
    @Override
    public void clearMapLayer() {
        pathOverlay.clearPath();
        walkedPathOverlay.clearPath();
        for (Marker marker : alertMarkerList) {
            osmMap.getOverlayManager().remove(marker);
        }
        alertMarkerList.clear();
        mReviewSnapshots.clear();
        mCurrPlayIndex = 0;
        smallStepIndex = 0;
        if (smallStepPoint != null) {
            smallStepPoint.clear();
        }
        if (mMarker != null) {
            mMarker.closeInfoWindow();
        }
        seekBar.setProgress(0);
    }

    @Override
    public int getPlayBtnImg() {
        // Gives -1 once playback is past the end: with 10 snapshots and index 10 there is no
        // button image.
        if (mCurrPlayIndex < mReviewSnapshots.size()) {
            if (mPlaying) {
                return R.mipmap.ic_media_pause;
            } else {
                return R.mipmap.ic_media_play;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void setPlayBackSpeed(double speed) {
        playBackSpeed = speed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_playback:
                onPlaybackMenuClicked();
                return true;
            case R.id.action_stop:
                onStopMenuClicked();
                return true;
            default:
                return false;
        }
    }

    /**
     * Expects a non-empty batch, since both the first-batch setup and the last-mileage read index
     * into objects.
     */
    @Override
    public void historyReceived(List<JSONObject> objects) {
        //snapshots got for this period
        //add & animate
        int snapsBefore = this.mReviewSnapshots.size();
        this.mReviewSnapshots.addAll(objects);
        try {
            // Only the first batch places the marker, sets the mileage base and opens the bubble;
            // later batches only extend the path.
            if (snapsBefore == 0) {
                JSONObject officialReviewSnap = mReviewSnapshots.get(0);

                if (mMarker == null) {
                    mMarker = new Marker(osmMap);
                    osmMap.getOverlays().add(mMarker);
                }
                firstPointMileage = officialReviewSnap.optLong("mileage");
                mMarker.setPosition(new GeoPoint(officialReviewSnap.getDouble("latitude"), officialReviewSnap.getDouble("longitude")));
                Drawable drawable = MapUtils.getDeviceIconDrawable(getActivity(),
                        officialReviewSnap.optString("imei"),
                        Utils.getReviewOverLayImageResName(officialReviewSnap));
                mMarker.setIcon(drawable);
                mMarker.setAnchor(0.5f, 1.0f);
                ReviewCarInfoWindow carInfoWindow = new ReviewCarInfoWindow(0, osmMap, getActivity());
                // The bubble draws the snapshot at mCurrPlayIndex, which is 0 here, not the object
                // passed in.
                carInfoWindow.onOpen(officialReviewSnap);
                mMarker.setInfoWindow(carInfoWindow);
                osmViewController.animateTo(mMarker.getPosition());
                mMarker.showInfoWindow();
            }
            for (int i = 0; i < objects.size(); i++) {
                JSONObject snap = objects.get(i);
                GeoPoint gp = new GeoPoint(snap.getDouble("latitude"), snap.getDouble("longitude"));
                pathOverlay.addPoint(gp);
            }
            // Updated per batch, so the total distance grows as more history arrives.
            lastPointMileage = objects.get(objects.size() - 1).optLong("mileage");
            mMarker.showInfoWindow();
            osmMap.invalidate();
            isSetMaxSize = true;
            // Max equals the snapshot count, so progress runs from 0 to size.
            seekBar.setMax(mReviewSnapshots.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void placeMarker(JSONObject snapshot) {

    }

    /**
     * Builds a map marker for one snapshot's alarm; OSMMapUtils returns null when there is nothing
     * to show, and only real markers get a bubble and a place in alertMarkerList. A missing
     * "alarm" or coordinate throws and skips the snapshot.
     */
    public void addParkingAndAlarmImage(JSONObject alarmObj) {
        try {
            long alarm = alarmObj.getLong("alarm");
            boolean isParking = (alarm & 2L) == 2L;
            double lat = alarmObj.getDouble("latitude");
            double lng = alarmObj.getDouble("longitude");
            String imei = alarmObj.optString("imei");
            Marker marker = OSMMapUtils.addParkingAndAlarmImage(alarm, isParking,
                    lat, lng, imei, osmMap,getActivity());
            if (marker != null) {
                AlertCarInfoWindow infoWindow = new AlertCarInfoWindow(osmMap,getActivity());
                infoWindow.onOpen(alarmObj);
                marker.setOnMarkerClickListener(this);
                marker.setInfoWindow(infoWindow);
                alertMarkerList.add(marker);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each snapshot with alarm bit 2 it finds the next one with bit 1 and stores the date
     * difference in "userData"; dates 1000 and 61000 give 60000. A start with no later end gets no
     * userData. Marker creation is posted to mHandler so map changes run on the handler's thread.
     */
    @Override
    public void requestFinished() {
        mFinished = true;
        // Store the parking duration on each parking start, measured up to the next engine-on snapshot
        for (int i = 0; i < mReviewSnapshots.size(); i++) {
            JSONObject snap = mReviewSnapshots.get(i);
            long snapAlert = snap.optLong("alarm");
            boolean isParkingStart = ((snapAlert & 2L) == 2L);
            if (isParkingStart) {
                for (int j = i + 1; j < mReviewSnapshots.size(); j++) {
                    JSONObject snapTmp = mReviewSnapshots.get(j);
                    long snapTmpAlert = snapTmp.optLong("alarm");
                    boolean isParkingEnd = ((snapTmpAlert & 1L) == 1L);
                    if (isParkingEnd) {
                        try {
                            snap.put("userData", snapTmp.optLong("date") - snap.optLong("date"));
                            snap.put("name", deviceName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mReviewSnapshots.size(); i++) {
                    JSONObject snap = mReviewSnapshots.get(i);
                    addParkingAndAlarmImage(snap);
                }
            }
        });
    }

    @Override
    public void onPlaybackMenuClicked() {
        // Pausing keeps mCurrPlayIndex, so playing again continues from there; cancel(false) lets
        // a step already running finish.
        if (mPlaying) {
            mPlaying = false;
            if (mPlayFuture != null) {
                mPlayFuture.cancel(false);
            }
        } else {
            mPlaying = true;
            // The first step waits a full delay, 1.5 s at speed 1.
            mPlayFuture = mScheduler.schedule(new AnimationTask(), (long) (playBackSpeed * 1500), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // POI and geofence markers close their bubble and return false, leaving the click
        // unconsumed here.
        if (marker.getTitle() != null
                && (marker.getTitle().equals("this is a poi") || marker.getTitle().equals("this is a geo"))) {
            marker.closeInfoWindow();
            return false;
        }
        if (showInfoMarker != null) {
            showInfoMarker.closeInfoWindow();
        }
        // Clicking the open marker again closes it and forgets it; clicking another closes the
        // previous bubble and opens the new one.
        if (marker != showInfoMarker) {
            marker.showInfoWindow();
            showInfoMarker = marker;
        } else {
            showInfoMarker = null;
        }

        return true;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        // A confirmed tap on the map closes any bubble opened by onMarkerClick and consumes the
        // tap.
        if (showInfoMarker != null) {
            showInfoMarker.closeInfoWindow();
            showInfoMarker = null;
        }

        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        return false;
    }


    /**
     * Runs on a scheduler thread and only posts animateStep to mHandler.
     */
    private class AnimationTask implements Runnable {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    animateStep();
                }
            });
        }
    }

    /**
     * Moves the marker to the next interpolated point and schedules the next small step while
     * playing.
     */
    private void animateSmallStep() {
        // After onDestroy has shut the scheduler down, a posted run still pending returns here, as
        // scheduling again would throw RejectedExecutionException.
        if (mScheduler.isShutdown()) return;
        if (smallStepIndex < smallStepPoint.size()) {
            GeoPoint geoPoint = smallStepPoint.get(smallStepIndex);
            mMarker.setPosition(geoPoint);
            mMarker.showInfoWindow();
            smallStepIndex++;
        }
        // The chain ends with its points; the next main step starts the next one.
        if (mPlaying && smallStepIndex < smallStepPoint.size()) {
            // Delay splits the main step: with speed 1 and 20 points it is 1500 / 23, truncated to
            // 65 ms, so the points finish before the next main step.
            mScheduler.schedule(new SmallStepTask(), (long) (playBackSpeed * 1500 / (smallStepPoint.size() + 3)), TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Shows the snapshot at mCurrPlayIndex: sets the icon, extends the walked path, starts the
     * small-step chain toward it, refreshes the bubble and seek bar, then advances the index and
     * schedules the next step while playing.
     */
    private void animateStep() {
        if (mScheduler.isShutdown()) return;
        if (mCurrPlayIndex < mReviewSnapshots.size()) {
            JSONObject snapshot = mReviewSnapshots.get(mCurrPlayIndex);
            try {
                // These values are written into the stored snapshot itself before it is rendered.
                snapshot.put("online", 1);
                snapshot.put("remain", 2592001000L);
                int acc = snapshot.getInt("acc");
                // On the second consecutive acc-off snapshot, skip ahead to the next acc-on one
                if (acc == 0) {
                    if (isFirstAccOff) {
                        // With acc values 1,0,0,0,1 at indices 0 to 4, the step at 1 shows it and
                        // sets the flag; the step at 2 runs this loop to index 4, shows it and
                        // clears the flag. The loop never passes the last index, even if that one
                        // is acc-off.
                        while (acc == 0 && mCurrPlayIndex < mReviewSnapshots.size() - 1) {
                            ++mCurrPlayIndex;
                            snapshot = mReviewSnapshots.get(mCurrPlayIndex);
                            acc = snapshot.getInt("acc");
                        }
                        isFirstAccOff = false;
                    } else {
                        isFirstAccOff = true;
                    }
                } else {
                    isFirstAccOff = false;
                }
                Drawable drawable = MapUtils.getDeviceIconDrawable(getActivity(),
                        snapshot.optString("imei"),
                        Utils.getReviewOverLayImageResName(snapshot));
                mMarker.setIcon(drawable);
                smallStepIndex = 0;
                // Number of interpolated points: speed 1 gives 20, 0.5 gives 10, truncated toward
                // zero.
                int step = (int) (playBackSpeed * 20);
                GeoPoint geoPoint = new GeoPoint(snapshot.getDouble("latitude"), snapshot.getDouble("longitude"));
                walkedPathOverlay.addPoint(geoPoint);
                // Interpolation starts from the marker's current position, which a seek may have
                // moved.
                smallStepPoint = OSMMapUtils.getEquidistantPoint(mMarker.getPosition(), geoPoint, step);
                osmViewController.animateTo(geoPoint);
                mScheduler.schedule(new SmallStepTask(), (long) (playBackSpeed * 1500 / (step + 3)), TimeUnit.MILLISECONDS);

                JSONObject obj = getCurObj();
                mMarker.getInfoWindow().onOpen(obj);
                // This fires onProgressChanged with the current index, which places the marker on
                // this snapshot.
                seekBar.setProgress(mCurrPlayIndex);

            } catch (JSONException e) {
                Log.e("review", e.getMessage());
                e.printStackTrace();
            }
            // The index advances even after a JSONException, so a snapshot missing acc or
            // coordinates is skipped rather than retried forever.
            mCurrPlayIndex++;
        } else if (mFinished) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStopMenuClicked();
                }
            });

            return;
        }
        if (mPlaying) {
            mPlayFuture = mScheduler.schedule(new AnimationTask(), (long) (playBackSpeed * 1500), TimeUnit.MILLISECONDS);
        }
    }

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

    /**
     * Returns the snapshot at mCurrPlayIndex, or, when the list is empty or the index is past the
     * end, the cached device's "status" object with its config name added, "Unknown" if absent.
     */
    private JSONObject getCurObj() {
        JSONObject obj;
        if (mReviewSnapshots.isEmpty()) {
            obj = DataCacheManager.instance().getByImei(mCurrentImei);
            try {
                JSONObject config = obj.optJSONObject("config");
                obj = obj.getJSONObject("status");
                obj.put("name", config.optString("name", "Unknown"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (mCurrPlayIndex < mReviewSnapshots.size()) {
            obj = mReviewSnapshots.get(mCurrPlayIndex);
        } else {
            obj = DataCacheManager.instance().getByImei(mCurrentImei);
            try {
                JSONObject config = obj.optJSONObject("config");
                obj = obj.getJSONObject("status");
                obj.put("name", config.optString("name", "Unknown"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Stops and rewinds: index 0, walked path cleared, marker at the first snapshot. cancel(true)
     * may interrupt a running step. The explicit playReviewMarker covers the case where progress
     * was already 0 and setProgress fires no callback.
     */
    @Override
    public void onStopMenuClicked() {
        mPlaying = false;
        if (mPlayFuture != null) {
            mPlayFuture.cancel(true);
        }
        if (playBtn != null) {
            playBtn.setImageResource(R.mipmap.ic_media_play);
        }
        mCurrPlayIndex = 0;
        walkedPathOverlay.clearPath();
        seekBar.setProgress(0);
        playReviewMarker(mCurrPlayIndex);
    }

    /**
     * An out-of-range index, such as size after the last step, is caught and leaves the marker
     * where it is.
     */
    private void playReviewMarker(Integer index) {
        JSONObject snapshot = null;
        try {
            snapshot = mReviewSnapshots.get(index);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (snapshot != null)
            placeReviewMarker(snapshot);
    }

    /**
     * Moves the marker to the snapshot with that snapshot's icon, creating and adding it the first
     * time, and recentres the map.
     */
    private void placeReviewMarker(JSONObject snapshot) {
        try {
            if (mMarker == null) {
                mMarker = new Marker(osmMap);
                mMarker.setPosition(new GeoPoint(snapshot.getDouble("latitude"), snapshot.getDouble("longitude")));
                Drawable drawable = MapUtils.getDeviceIconDrawable(getActivity(),
                        snapshot.optString("imei"),
                        Utils.getReviewOverLayImageResName(snapshot));
                mMarker.setIcon(drawable);
                mMarker.setAnchor(0.5f, 1.0f);
                osmMap.getOverlays().add(mMarker);
            } else {
                mMarker.setPosition(new GeoPoint(snapshot.getDouble("latitude"), snapshot.getDouble("longitude")));
                Drawable drawable = MapUtils.getDeviceIconDrawable(getActivity(),
                        snapshot.optString("imei"),
                        Utils.getReviewOverLayImageResName(snapshot));
                mMarker.setIcon(drawable);
            }
            osmViewController.animateTo(mMarker.getPosition());
            // mCurrentImei follows the shown snapshot and becomes null if it has no "imei".
            mCurrentImei = snapshot.optString("imei", null);
            mMarker.showInfoWindow();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops pending steps; runnables already posted to mHandler are stopped by the
        // isShutdown checks.
        mScheduler.shutdownNow();
    }

    @Override
    public void setPlayBtn(ImageView playBtn) {
        this.playBtn = playBtn;
    }

    @Override
    public void switchMapLayer(String key) {
        // Does nothing before onCreateView has found the map view; otherwise swaps tiles and
        // recentres on the marker.
        if (osmMap != null) {
            osmMap.setTileSource(MyTileSourceManager.getTileSource(key));
            if (mMarker != null) osmViewController.animateTo(mMarker.getPosition());
        }
    }

    /**
     * Non-static bubble that reads the fragment's fields: onOpen renders the snapshot at
     * mCurrPlayIndex and ignores its argument.
     */
    public class ReviewCarInfoWindow extends InfoWindow {

        private Context mContext;
        private String imei;

        // The layout argument is ignored; the car info bubble layout is always used
        public ReviewCarInfoWindow(int layoutResId, MapView mapView, Context context) {
            super(R.layout.car_info_bubble, mapView);
            mContext = context;
        }

        @Override
        public void onOpen(Object item) {

            TextView titleView = (TextView) mView.findViewById(R.id.title);
            TextView alertsView = (TextView) mView.findViewById(R.id.alerts);
            TextView speedView = (TextView) mView.findViewById(R.id.speed);
            TextView mileage = (TextView) mView.findViewById(R.id.mileage);
            TextView timeView = (TextView) mView.findViewById(R.id.time);
            TextView altitudeView = (TextView) mView.findViewById(R.id.altitude);
            TextView geoQueryView = (TextView) mView.findViewById(R.id.address);
            // With no current snapshot the bubble keeps its previous text.
            if (mReviewSnapshots.isEmpty() ||  mCurrPlayIndex >= mReviewSnapshots.size()) {
                return;
            }
            JSONObject obj = mReviewSnapshots.get(mCurrPlayIndex);
            try {
                obj.put("online", 1);
                obj.put("remain", 2592001000L);
                View view = View.inflate(mContext, R.layout.info_window, null);
                String imei = obj.optString("imei");
                if (deviceName != null) {
                    titleView.setText(deviceName);
                }
                long alarm = obj.optLong("alarm");

                alertsView.setText(Utils.getAlertsDesc(mContext, alarm));
                alertsView.setVisibility(View.VISIBLE);
                // userData holds the parking duration stored by requestFinished; when
                // Utils.asParking accepts it, the alert line is hidden.
                if (obj.has("userData") && obj.getString("userData") != null &&
                        obj.getString("userData").length() > 0
                        && Utils.asParking(Long.parseLong(obj.getString("userData")))) {
                    alertsView.setVisibility(View.GONE);
                }

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The "mMileORKm" preference switches to miles by dividing speed and distances by
                // Constants.mileDivKm.
                Boolean isMile = pref.getBoolean("mMileORKm", false);
                double speed = obj.optDouble("speed");
                if (isMile)
                    speed = speed / Constants.mileDivKm;
                speedView.setText(String.format("%.1f %s", speed, isMile ? "mile/h" : "km/h"));

                // Mileage is divided by 1000: first 120000, current 125500 and last 150000 give
                // "5.500 km(30.000 km)".
                double reviewMileage = (obj.optInt("mileage") - firstPointMileage) * 1.0 / 1000;
                double totalReviewMileage = (lastPointMileage - firstPointMileage) * 1.0 / 1000;
                String unit = isMile ? "miles" : "km";
                if (isMile) {
                    reviewMileage = reviewMileage / Constants.mileDivKm;
                    totalReviewMileage = totalReviewMileage / Constants.mileDivKm;
                }
                mileage.setText(String.format("%.3f %s(%.3f %s)", reviewMileage, unit, totalReviewMileage, unit));

                TextView timeLabel = (TextView) view.findViewById(R.id.time_label);
                timeLabel.setText(R.string.time);
                // The date is read as epoch milliseconds and formatted in the device's default
                // time zone.
                timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(obj.optLong("date")));

                altitudeView.setText(String.format("%.2fm", obj.optDouble("altitude", 0)));

                ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(obj.optDouble("latitude"),
                        obj.optDouble("longitude"));
                // A cached address is shown directly; otherwise the coordinates are shown and a
                // lookup starts with the view tagged by that coordinate.
                String geo = ReverseGeocoding.cache().get(coord.toString());
                String geoInfo = String.format("%s", TextUtils.isEmpty(geo) ? coord.toString() : geo);

                geoQueryView.setMovementMethod(LinkMovementMethod.getInstance());
                geoQueryView.setText(geoInfo);

                if (TextUtils.isEmpty(geo)) {
                    //do query
                    geoQueryView.setTag(coord);
                    ReverseGeocoding.geocoding(geoQueryView,
                            String.valueOf(coord.lat),
                            String.valueOf(coord.lng),
                            String.valueOf(obj.optLong("id")),
                            imei,
                            alarm,
                            obj.optLong("date")
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose() {
        }

        public void setImei(String imei) {
            this.imei = imei;
        }
    }

}
