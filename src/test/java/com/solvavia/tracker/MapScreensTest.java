/*
 * Drives the map screens end to end against the test server from AppTestBase. It covers the live
 * map opened from the home tab with its markers, bubbles, trail and control panel, the layer and
 * device pickers, the alert map reached from a notification, and the camera finder. openMap signs
 * in and returns a map that already shows one marker per device, and most tests start there.
 * Static helpers find markers by title, read bubble text, tap the map with real touch events and
 * read private fields by reflection. Server updates arrive asynchronously, so checks poll with
 * waitFor.
 */
package com.solvavia.tracker;

import static com.solvavia.tracker.HomeTabTest.CAR;
import static com.solvavia.tracker.HomeTabTest.TRUCK;
import static com.solvavia.tracker.HomeTabTest.VAN;
import static com.solvavia.tracker.HomeTabTest.enterPassword;
import static com.solvavia.tracker.HomeTabTest.homeList;
import static com.solvavia.tracker.HomeTabTest.row;
import static com.solvavia.tracker.HomeTabTest.started;
import static com.solvavia.tracker.HomeTabTest.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.POIGEODataAPI;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.map.osm.MyTileSource;
import com.solvavia.tracker.map.osm.OSMFragment;
import com.solvavia.tracker.view.PickViewPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

// Real graphics: markers are hit-tested against their drawn bitmaps.
@Config(qualifiers = "h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest extends AppTestBase {
    /**
     * Holds the MainActivity from the latest sign-in; started(main, ...) reads the intents it
     * launched.
     */
    private MainActivity main;

    /** Signs in and opens the live map from the van's tracking button on the home tab. */
    private MapViewActivity openMap() {
        main = startMain("alice", "alice123");
        ListView list = homeList(main);
        // The map is opened once the session's POIs and geofences have loaded.
        waitFor(() -> !POIGEODataAPI.getInstance().getGeofence(VAN).isEmpty());
        // The tracking button in the van's row is what launches the live map with that device
        // chosen.
        row(list, VAN).findViewById(R.id.device_tracking_button).performClick();
        // Building the map from the intent the home tab started keeps its extras, so the map opens
        // on the van.
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, started(main, MapViewActivity.class)).setup().get();
        MapView osm = map.findViewById(R.id.osmMapView);
        // Device markers carry their IMEI as title, so the sum reaching three means every device
        // has been placed.
        waitFor(() -> markers(osm, VAN).size() + markers(osm, CAR).size() + markers(osm, TRUCK).size() == 3);
        return map;
    }

    /**
     * Collects, in overlay order, every Marker whose title equals the given one; an empty list
     * means none is drawn. Markers with no title never match, because equals is called on the
     * argument.
     */
    static List<Marker> markers(MapView osm, String title) {
        List<Marker> found = new ArrayList<>();
        for (Overlay overlay : osm.getOverlays()) {
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle()))
                found.add((Marker) overlay);
        }
        return found;
    }

    /**
     * Takes the first match and throws IndexOutOfBoundsException when there is none, so callers
     * first wait for the marker to appear.
     */
    static Marker marker(MapView osm, String imei) {
        return markers(osm, imei).get(0);
    }

    /**
     * Reads one TextView of the marker's info-window layout by id; some fields fill in later,
     * which is why the address is polled.
     */
    static String bubbleText(Marker marker, int id) {
        return ((TextView) marker.getInfoWindow().getView().findViewById(id)).getText().toString();
    }

    /** A finger tapping the map just above the point (markers stand on their point). */
    static void tap(MapView osm, GeoPoint point) {
        // Drawing places the markers on the screen.
        osm.draw(new Canvas(Bitmap.createBitmap(osm.getWidth(), osm.getHeight(), Bitmap.Config.ARGB_8888)));
        // toPixels gives coordinates in the projection's intrinsic screen space; subtracting that
        // rectangle's top-left turns them into view coordinates for the touch event.
        Point pixels = osm.getProjection().toPixels(point, null);
        Rect screen = osm.getProjection().getIntrinsicScreenRect();
        // Ten pixels up puts the touch on the marker's drawn body instead of its bottom point: a
        // point projected to (540, 1200) in a rectangle starting at 0,0 is touched at (540, 1190).
        float x = pixels.x - screen.left, y = pixels.y - screen.top - 10;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, make a single tap.
        osm.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        osm.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper past the double-tap timeout lets a detector that waits to rule out
        // a second tap deliver the single tap before the caller checks the bubbles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** The points a track line holds for drawing, which osmdroid keeps as E6 degrees. */
    @SuppressWarnings("unchecked")
    static List<GeoPoint> linePoints(PathOverlay line) throws Exception {
        // The field is looked up by name, so getDeclaredField throws NoSuchFieldException if
        // PathOverlay declares no field of that name.
        Field field = PathOverlay.class.getDeclaredField("mPoints");
        field.setAccessible(true);
        List<GeoPoint> points = new ArrayList<>();
        for (Point point : (List<Point>) field.get(line))
            points.add(new GeoPoint(point.x, point.y));
        return points;
    }

    /** The pool a map fragment schedules its marker's animation steps on. */
    static ScheduledThreadPoolExecutor steps(Fragment fragment) throws Exception {
        // getDeclaredField searches only the fragment's own runtime class and not its
        // superclasses, so the scheduler must be declared there.
        Field field = fragment.getClass().getDeclaredField("mScheduler");
        field.setAccessible(true);
        return (ScheduledThreadPoolExecutor) field.get(fragment);
    }

    static int image(View view) {
        // The shadow reports the resource id the drawable was created from, so tests compare icons
        // against R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void liveMapShowsTheDevicesTheirBubblesAndTheLinkedPoisAndGeofences() throws Exception {
        // The warehouse, one of the van's POIs, has no name.
        server.state().getJSONArray("pois").getJSONObject(0).put("name", "");
        MapViewActivity map = openMap();
        MapView osm = map.findViewById(R.id.osmMapView);
        Marker van = marker(osm, VAN);
        // The device the map was opened for starts with its bubble open.
        assertTrue(van.isInfoWindowShown());
        assertTrue(bubbleText(van, R.id.title).startsWith("Delivery Van("));
        assertEquals("Power lost,Left geofence", bubbleText(van, R.id.alerts));
        assertEquals("0.000 km/h", bubbleText(van, R.id.speed));
        assertEquals("12626.324 km", bubbleText(van, R.id.mileage));
        assertEquals("900.00m", bubbleText(van, R.id.altitude));
        // The address arrives after the other fields are set, so it is polled.
        waitFor(() -> bubbleText(van, R.id.address).equals("Peenya Industrial Area, Bengaluru, Karnataka, India"));
        // The van's two POIs and its geofence.
        assertEquals(2, markers(osm, "this is a poi").size());
        assertEquals(1, markers(osm, "this is a geo").size());

        // Tapping another marker moves the bubble there; tapping the map closes it.
        Marker truck = marker(osm, TRUCK);
        tap(osm, truck.getPosition());
        assertTrue(truck.isInfoWindowShown());
        assertFalse(van.isInfoWindowShown());
        assertTrue(bubbleText(truck, R.id.title).startsWith("Truck 7("));
        // A point 0.003 degrees north and east of the truck, about 330 m north, lies off every
        // marker, so the tap falls on bare map.
        tap(osm, new GeoPoint(truck.getPosition().getLatitude() + 0.003, truck.getPosition().getLongitude() + 0.003));
        assertFalse(truck.isInfoWindowShown());
    }

    @Test
    public void trackingMovesTheMarkerAlongAGreenTrailWithParkingAndAlarmFlags() throws Exception {
        MapViewActivity map = openMap();
        MapView osm = map.findViewById(R.id.osmMapView);
        // Reports go out only once alice has exactly one signed-in socket, so they reach the map
        // as live updates.
        waitFor(() -> server.signedInSockets("alice") == 1);
        // The trail is taken to be the map's first overlay, and the same object is checked again
        // after tracking moves to another device.
        PathOverlay trail = (PathOverlay) osm.getOverlays().get(0);
        // Parked (blue flag), then speeding (red flag), then on the move.
        server.report(VAN, 13.0290, 77.5200, 0, 0, 0x2);
        server.report(VAN, 13.0300, 77.5250, 95, 1, 0x20);
        server.report(VAN, 13.0310, 77.5300, 60, 1, 0);
        // Three reports give three trail points but only two alert flags; the last report, sent
        // while moving, adds none.
        waitFor(() -> trail.getNumberOfPoints() == 3 && markers(osm, "alert").size() == 2);
        Marker van = marker(osm, VAN);
        // The marker steps toward the last position instead of jumping there, so its arrival is
        // polled within 1e-4 degrees.
        waitFor(() -> Math.abs(van.getPosition().getLatitude() - 13.0310) < 1e-4 && Math.abs(van.getPosition().getLongitude() - 77.5300) < 1e-4);
        // The trail is drawn along the reported positions.
        GeoPoint last = linePoints(trail).get(2);
        assertEquals(13.0310, last.getLatitude(), 1e-6);
        assertEquals(77.5300, last.getLongitude(), 1e-6);
        // One chain of steps moves the marker, however many updates came: fewer than two steps a 100 ms.
        Fragment fragment = map.getSupportFragmentManager().findFragmentById(R.id.content);
        ScheduledThreadPoolExecutor steps = steps(fragment);
        // getTaskCount counts every task ever scheduled, so the difference after the loop is the
        // number of steps queued in the meantime.
        long scheduled = steps.getTaskCount();
        for (int i = 0; i < 5; i++) {
            // The scheduler runs on real time, so the thread really sleeps; idle then runs
            // whatever was posted to the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Five rounds of 100 ms, about 500 ms, with fewer than 10 new tasks means fewer than two
        // per 100 ms, which is what a single chain gives.
        assertTrue(steps.getTaskCount() - scheduled < 10);
        // Another device's marker moves too.
        server.report(CAR, 12.9352, 77.6245, 20, 1, 0);
        waitFor(() -> Math.abs(marker(osm, CAR).getPosition().getLatitude() - 12.9352) < 1e-6);
        // Tracking that device instead starts a trail of its own.
        map.findViewById(R.id.img_home_search).performClick();
        ReviewTest.search(map, "family");
        map.findViewById(R.id.tracking_button_control).performClick();
        // The old trail object now holds one point, so it was cleared and restarted rather than
        // extended.
        assertEquals(1, trail.getNumberOfPoints());
        // Closing the map ends the steps' thread.
        map.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Removing the fragment must shut its scheduler down; termination is polled because a
        // shutdown lets running tasks end first.
        waitFor(steps::isTerminated);
    }

    @Test
    public void aMapForAnUnknownDeviceOrForNoneOpensWithTheOthers() throws Exception {
        MapViewActivity map = openMap();
        // An unknown IMEI and then null each replace the map fragment.
        for (String imei : new String[]{"860000000000999", null}) {
            map.getSupportFragmentManager().beginTransaction().replace(R.id.content, OSMFragment.newInstance(imei)).commitNow();
            MapView osm = map.findViewById(R.id.osmMapView);
            // In both cases all three device markers still appear.
            waitFor(() -> markers(osm, VAN).size() + markers(osm, CAR).size() + markers(osm, TRUCK).size() == 3);
        }
        // With no device chosen, neither a snapshot nor a new map layer brings up the control panel.
        OSMFragment none = (OSMFragment) map.getSupportFragmentManager().findFragmentById(R.id.content);
        // The control panel is the parent layout of the tracking button.
        View panel = (View) map.findViewById(R.id.tracking_button_control).getParent();
        assertEquals(View.GONE, panel.getVisibility());
        // With no device chosen, neither a snapshot fed straight to the fragment nor a layer
        // switch brings up the panel.
        none.newSnapshotReceived(DataCacheManager.instance().getByImei(CAR));
        none.switchMapLayer("googleSatellite");
        // The layer change itself still takes effect.
        assertEquals("googleSatellite", ((MapView) map.findViewById(R.id.osmMapView)).getTileProvider().getTileSource().name());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void controlPanelLocksTheEngineAndOpensTheReview() throws Exception {
        MapViewActivity map = openMap();
        View lockImage = map.findViewById(R.id.lock_button_control_img);
        View engineImage = map.findViewById(R.id.mobilize_button_control_img);
        // The icon starts as ic_arm_disarm_lock; after the tap it changes once the command is
        // applied, and the server device's antithefted_status is then 1.
        assertEquals(R.mipmap.ic_arm_disarm_lock, image(lockImage));
        map.findViewById(R.id.lock_button_control).performClick();
        waitFor(() -> image(lockImage) == R.mipmap.ic_arm_disarm_unlock);
        assertEquals(1, server.device(VAN).getJSONObject("status").getInt("antithefted_status"));

        assertEquals(R.mipmap.ic_engine_off, image(engineImage));
        map.findViewById(R.id.mobilize_button_control).performClick();
        // A wrong password ends in the mismatch message, and the tap is then repeated with the
        // accepted password.
        enterPassword("9999");
        waitForMessage(map, R.string.error_password_mismatch);
        map.findViewById(R.id.mobilize_button_control).performClick();
        enterPassword("1234");
        waitFor(() -> image(engineImage) == R.mipmap.ic_engine_on);
        // The server's relay is now 1 and the engine icon shows on.
        assertEquals(1, server.device(VAN).getJSONObject("status").getInt("relay"));
        // The next tap sends the opposite command.
        map.findViewById(R.id.mobilize_button_control).performClick();
        enterPassword("1234");
        waitFor(() -> image(engineImage) == R.mipmap.ic_engine_off);
        assertEquals(0, server.device(VAN).getJSONObject("status").getInt("relay"));

        map.findViewById(R.id.review_button_control).performClick();
        // The review button passes the selected device's IMEI to the review picker.
        assertEquals(VAN, started(map, ReviewSelectActivity.class).getStringExtra("imei"));
    }

    @Test
    public void liveMapOpenedWithoutADeviceFollowsTheSnapshots() throws Exception {
        main = startMain("alice", "alice123");
        // The homeORback extra is "0" and no device is given, so the map picks one itself.
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, new Intent(main, MapViewActivity.class).putExtra("homeORback", "0")).setup().get();
        MapView osm = map.findViewById(R.id.osmMapView);
        // The first device is shown and tracked.
        waitFor(() -> server.signedInSockets("alice") == 1 && markers(osm, VAN).size() == 1);
        server.report(VAN, 13.0300, 77.5250, 20, 1, 0);
        waitFor(() -> Math.abs(marker(osm, VAN).getPosition().getLatitude() - 13.0300) < 1e-4);
    }

    @Test
    public void switchMapLayerTakesThePickedTileSource() {
        MapViewActivity map = openMap();
        MapView osm = map.findViewById(R.id.osmMapView);
        map.findViewById(R.id.button_switch_map).performClick();
        // The layer button opens the picker for a result; the test builds that screen from the
        // same intent and hands its result back.
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
        PickViewPopupWindow picker = Robolectric.buildActivity(PickViewPopupWindow.class, request).setup().get();
        ListView types = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Seven layers are listed with the first checked, and picking the sixth finishes the
        // picker.
        assertEquals(7, types.getCount());
        assertEquals(0, types.getCheckedItemPosition());
        shadowOf(types).performItemClick(5);
        assertTrue(picker.isFinishing());

        shadowOf(map).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MyTileSource source = (MyTileSource) osm.getTileProvider().getTileSource();
        assertEquals("esriWorldStreet", source.name());
        assertEquals("http://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/16/22/47",
                source.getTileURLString(new MapTile(16, 47, 22)));
        // The choice is stored under map_type.
        assertEquals("esriWorldStreet", PreferenceManager.getDefaultSharedPreferences(map).getString("map_type", null));
        // The selected device's bubble opens again on the new layer.
        assertTrue(marker(osm, VAN).isInfoWindowShown());
    }

    @Test
    public void searchFromTheMapSelectsThatDevicesMarker() {
        MapViewActivity map = openMap();
        MapView osm = map.findViewById(R.id.osmMapView);
        map.findViewById(R.id.img_home_search).performClick();
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_filter)).setText("family");
        shadowOf((ListView) search.findViewById(R.id.search_drop_down_list)).performItemClick(0);
        // Handing the search result back to the map selects the chosen device.
        shadowOf(map).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(marker(osm, CAR).isInfoWindowShown());
        // The control panel now acts on that device.
        assertEquals(CAR, ((View) map.findViewById(R.id.lock_button_control).getParent()).getTag(R.id.TAG_IMEI));
    }

    @Test
    public void alertMapShowsTheNotificationWithItsBubbleAndMarksItRead() throws Exception {
        // The van sped past MG Road and went on; then the app starts, and its home tab fetches
        // the day's notifications of the user an earlier sign-in stored.
        long alert = server.report(VAN, 12.9756, 77.6066, 95, 1, 0x20);
        // A later report moves the van elsewhere, so the alert map must use the notification's own
        // position.
        server.report(VAN, 12.9767, 77.5713, 0, 0, 0);
        // The home tab fetches notifications for the stored user id, so the id must be set before
        // MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("user_id", 101).apply();
        main = startMain("alice", "alice123");
        NotificationDataHelper store = new NotificationDataHelper(context);
        // The notification reaches the local store asynchronously, hence the wait.
        waitFor(() -> store.query(101, VAN).size() == 1);
        // Settings tab -> notification list -> the van's notifications -> the alert.
        main.findViewById(R.id.span_notification_list).performClick();
        PushListActivity devices = Robolectric.buildActivity(PushListActivity.class, started(main, PushListActivity.class)).setup().get();
        ListView deviceList = devices.findViewById(R.id.push_list_view);
        int vanRow = 0;
        // Each row is built through the adapter until one shows the van's name, so row order is
        // not assumed.
        while (!((TextView) deviceList.getAdapter().getView(vanRow, null, deviceList).findViewById(R.id.text_view_vehicle_name1)).getText().toString().equals("Delivery Van"))
            vanRow++;
        shadowOf(deviceList).performItemClick(vanRow);
        PushDetailListActivity detail = Robolectric.buildActivity(PushDetailListActivity.class, started(devices, PushDetailListActivity.class)).setup().get();
        ListView notifications = detail.findViewById(R.id.push_list_view);
        TrackerNotification picked = (TrackerNotification) notifications.getAdapter().getItem(0);
        // The notification stays unread until it is opened.
        assertEquals(0, picked.getIsRead());
        shadowOf(notifications).performItemClick(0);
        Intent opened = started(detail, MessagesActivity.class);
        // The notification's id travels as the "id" extra.
        assertEquals(picked.getId(), opened.getIntExtra("id", 0));
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, opened).setup().get();

        MapView osm = messages.findViewById(R.id.osmMapView);
        Marker flag = markers(osm, "alert").get(0);
        // The flag stands at the notification's latitude.
        assertEquals(picked.getLat(), flag.getPosition().getLatitude(), 1e-6);
        assertTrue(flag.isInfoWindowShown());
        assertEquals("Delivery Van", bubbleText(flag, R.id.title));
        assertEquals("Overspeed(95.00km/h)", bubbleText(flag, R.id.alerts));
        waitFor(() -> bubbleText(flag, R.id.address).equals("MG Road, Bengaluru, Karnataka, India"));
        // The address found goes back to the alert's snapshot.
        waitFor(() -> snapshotAddress(VAN, alert).equals("MG Road, Bengaluru, Karnataka, India"));
        // Opening the notification marked the stored copy as read.
        assertEquals(1, store.queryById(picked.getId()).get(0).getIsRead());
    }

    /**
     * Scans one device's stored snapshots for the given id and returns that snapshot's address, or
     * null when none matches.
     */
    private String snapshotAddress(String imei, long id) {
        // Reads under the server object's monitor, so the JSON is not read while another holder of
        // that lock changes it.
        synchronized (server) {
            try {
                JSONArray history = server.state().getJSONObject("snapshots").getJSONArray(imei);
                for (int i = 0; i < history.length(); i++) {
                    if (history.getJSONObject(i).getLong("id") == id)
                        return history.getJSONObject(i).getString("address");
                }
            } catch (JSONException e) {
                // A missing key surfaces as an unchecked failure.
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * times.
     */
    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void findVehicleShowsTheDevicesInTheCameraViewAndNavigates() throws Exception {
        MapViewActivity map = openMap();
        // Without location permission the find screen does not open.
        map.findViewById(R.id.button_find_vehicle).performClick();
        Intent next;
        // Without permission nothing explicit starts; any intents that were started have no
        // component.
        while ((next = shadowOf(map).getNextStartedActivity()) != null)
            assertNull(next.getComponent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // With tracking off, no device is preselected.
        map.findViewById(R.id.tracking_button_control).performClick();
        map.findViewById(R.id.button_find_vehicle).performClick();
        Intent find = started(map, FindingActivity.class);
        assertEquals("", find.getStringExtra("selectedImei"));

        // The phone has a back camera, a compass and a GPS.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        FindingActivity finding = Robolectric.buildActivity(FindingActivity.class, find).setup().get();

        // Expanding starts the camera preview.
        finding.findViewById(R.id.button_expand).performClick();
        // The camera sits in a private field; a running preview shows that expanding opened it.
        Field cameraField = FindingActivity.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        assertTrue(shadowOf((Camera) cameraField.get(finding)).isPreviewing());

        // The phone stands 940 m west of the van, held upright and facing east.
        LocationManager locations = context.getSystemService(LocationManager.class);
        // The van is at 13.0285, 77.5197, the navigation target below. 0.0087 degrees of longitude
        // here is about 0.0087 × 111.3 × cos 13.03° ≈ 0.944 km, the distance the label shows.
        shadowOf(locations).simulateLocation(location(13.0285, 77.5110));
        shadowOf(Looper.getMainLooper()).idle();
        // Gravity falls along the y axis only, which means the phone stands upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 9.81f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{-20, -40, 0}).build());
        ViewGroup indicators = finding.findViewById(R.id.indicator_container);
        List<TextView> shown = new ArrayList<>();
        for (int i = 0; i < indicators.getChildCount(); i++) {
            if (indicators.getChildAt(i) instanceof TextView && indicators.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.add((TextView) indicators.getChildAt(i));
        }
        // Only visible TextViews are counted: exactly one label, the van's, is in view.
        assertEquals(1, shown.size());
        assertEquals("Delivery Van-0.944km", shown.get(0).getText().toString());

        // The distance filter.
        ((SeekBar) finding.findViewById(R.id.seekBar_id)).setProgress(5);
        // Progress 5 sets a 5 km filter, shown with three decimals and stored as the string "5.0".
        assertEquals("5.000km", ((TextView) finding.findViewById(R.id.filter_distance_text_view1)).getText().toString());
        assertEquals("5.0", PreferenceManager.getDefaultSharedPreferences(finding).getString("mFilterDistance", null));

        // Navigating needs a device picked on the map, and the Google Maps app, which this phone lacks.
        finding.findViewById(R.id.button_navigate).performClick();
        assertEquals(finding.getString(R.string.select_one_device), ShadowToast.getTextOfLatestToast());
        MapView osm = finding.findViewById(R.id.osmMapView);
        // Tapping the van's marker picks it; the next navigate tap then fails on the missing Maps
        // app.
        tap(osm, marker(osm, VAN).getPosition());
        finding.findViewById(R.id.button_navigate).performClick();
        assertEquals(finding.getString(R.string.str_not_find_google_map_app), ShadowToast.getTextOfLatestToast());
        // Once it is installed, the app offers to navigate there.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registering the Maps package lets the app check pass.
        shadowOf(context.getPackageManager()).installPackage(maps);
        finding.findViewById(R.id.button_navigate).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delivery Van is near you", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent navigate = shadowOf(finding).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
        // The navigation target is the van's position, passed as daddr.
        assertEquals("http://maps.google.com/maps?daddr=13.0285,77.5197", navigate.getDataString());

        // About 1000 km south of the van, facing 5 degrees west of north: the van, 2 degrees east
        // of north, shows right of the middle, at the same size after a further fix.
        ((SeekBar) finding.findViewById(R.id.seekBar_id)).setProgress(5000);
        // Each device's indicator view sits just before its label in the container.
        View van = indicators.getChildAt(indicators.indexOfChild(shown.get(0)) - 1);
        int[] widths = new int[2];
        for (int fix = 0; fix < 2; fix++) {
            // Two seconds of looper time pass before each fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Latitude 4.0285 is 9 degrees, about 1000 km, south of the van. Being 0.3 degrees,
            // about 33 km, west puts the van near atan(33/1000) ≈ 2 degrees east of north. The
            // second fix is 0.001 degrees, about 110 m, further north.
            shadowOf(locations).simulateLocation(location(4.0285 + fix * 0.001, 77.2197));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{1.74f, -40, -19.92f}).build());
            // The indicator's width is sampled after each fix, and the two samples must match.
            widths[fix] = van.getLayoutParams().width;
        }
        assertEquals(View.VISIBLE, van.getVisibility());
        // An x beyond half the screen width puts the indicator right of the middle.
        assertTrue(((AbsoluteLayout.LayoutParams) van.getLayoutParams()).x > finding.getResources().getDisplayMetrics().widthPixels / 2);
        assertEquals(widths[0], widths[1]);
    }
}
