/*
 * Tests the home tab's vehicle list against TrackerStubServer: rows built from each device's
 * status, pull-to-refresh, the offline banner, websocket reports, the lock, engine and clear-alert
 * commands, search and filtering, the scrolling address line, and device photos with their map
 * markers. row() finds a row through DataCacheManager's order, so rows must be laid out, which the
 * tall screen allows. Several helpers read private fields by reflection, because the marquee's
 * text and position are not exposed. Server state is read and changed live under the server's
 * lock.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.ImageTimeStampHelper;
import com.solvavia.tracker.util.MarkerIconCache;
import com.solvavia.tracker.util.PhotoUtils;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.MarqueeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.imageio.ImageIO;

// A tall screen, so that the three rows are all laid out; real graphics for the photos and the
// map markers' bitmaps.
@Config(qualifiers = "h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabTest extends AppTestBase {
    /**
     * The three vehicles of account "alice" in the server's data file, referred to by IMEI
     * throughout.
     */
    static final String VAN = "860000000000011", CAR = "860000000000029", TRUCK = "860000000000037";

    static View row(ListView list, String imei) {
        // The row's position is taken as the IMEI's index in DataCacheManager's objects, minus the
        // first visible position. For example, index 2 with the list scrolled to position 2 gives
        // child 0. A row that is off screen yields null.
        int position = DataCacheManager.instance().getObjects().indexOf(DataCacheManager.instance().getByImei(imei));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The address line draws its text itself (MarqueeTextView.setText(String)); this reads what it draws. */
    static String marquee(View row) {
        try {
            // The marquee keeps what it draws in a private field "text", whose object holds the
            // string in "content".
            Field text = MarqueeTextView.class.getDeclaredField("text");
            text.setAccessible(true);
            Object drawn = text.get(row.findViewById(R.id.tv_location_detail));
            Field content = drawn.getClass().getDeclaredField("content");
            content.setAccessible(true);
            return (String) content.get(drawn);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int image(View row, int id) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so icons
        // compare as R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static ListView homeList(MainActivity main) {
        ListView list = main.findViewById(R.id.list);
        // Three children means every row has been laid out, which the h2400dp screen allows.
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    /** The next screen the app started (from the app-wide queue), of the given class. */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName())));
        assertNotNull(screen.getSimpleName() + " not started", intent);
        return intent;
    }

    /** The device's status as the stand-in holds it now (live, under the server's lock). */
    JSONObject serverStatus(String imei) {
        // Returns the live status object, not a copy, so callers can put values into it. Callers
        // on another thread wrap such changes in the same lock.
        synchronized (server) {
            try {
                JSONArray devices = server.state().getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i).getJSONObject("device");
                    if (device.getString("imei").equals(imei))
                        return device.getJSONObject("status");
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    /** Types the device password into the app's password dialog and confirms it. */
    static void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void waitForMessage(Activity activity, int stringId) {
        String message = activity.getString(stringId);
        // Waits for an alert dialog that is showing with the expected message. The shadow's
        // message is turned into a String before the comparison.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** A finger pulling the list down by 400 px. */
    static void pullDown(View refreshView) {
        long t = SystemClock.uptimeMillis();
        // y goes 10, 210, 410, and the finger lifts at 410. That is a 400 px pull at x 50, with
        // events 20 ms apart.
        float[] ys = {10, 210, 410, 410};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++)
            refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0));
    }

    @Test
    public void listShowsTheVehiclesAndPullToRefreshReloadsThem() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        ListView list = homeList(main);
        View van = row(list, VAN);
        assertEquals("Delivery Van", text(van, R.id.tv_title_detail));
        assertEquals("0.000km/h", text(van, R.id.tv_speed_detail));
        assertEquals("12626.324 km", text(van, R.id.tv_mileage_detail));
        assertEquals("42.5L", text(van, R.id.tv_fuel_detail));
        assertEquals("12.6V", text(van, R.id.tv_external_power_detail));
        assertEquals("Ravi Kumar", text(van, R.id.tv_driver_detail));
        assertEquals("Power lost,Left geofence", text(van, R.id.tv_alert_detail));
        assertEquals("900.00m", text(van, R.id.tv_altitude_detail));
        // The expected time is formatted in the JVM's default time zone with the row's pattern, so
        // the assert does not depend on where it runs.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(1796638980000L)), text(van, R.id.tv_refresh_detail));
        assertEquals(R.mipmap.ic_gps_green, image(van, R.id.img_gps_detail));
        assertEquals(R.mipmap.ic_fan_off, image(van, R.id.img_ac_detail));
        assertEquals(R.mipmap.ic_arm_disarm_lock, image(van, R.id.device_lock_img));
        assertEquals(R.mipmap.ic_engine_off, image(van, R.id.device_engine_control_img));
        // The TK-200 has no fuel or voltage reading.
        View car = row(list, CAR);
        // "X" stands in for both readings on this model.
        assertEquals("X", text(car, R.id.tv_fuel_detail));
        assertEquals("X", text(car, R.id.tv_external_power_detail));
        // The offline truck's commands are disabled.
        assertEquals(R.mipmap.ic_engine_offline, image(row(list, TRUCK), R.id.device_engine_control_img));
        // The address comes from reverse geocoding and goes back to the server.
        String peenya = "Peenya Industrial Area, Bengaluru, Karnataka, India";
        // The address arrives asynchronously. The second wait checks that it was sent back to the
        // server form-encoded, with "+" for spaces and "%2C" for commas.
        waitFor(() -> marquee(row(list, VAN)).equals(peenya));
        waitFor(() -> serverStatus(VAN).optString("addr").equals("Peenya+Industrial+Area%2C+Bengaluru%2C+Karnataka%2C+India"));

        // Pulling down reloads the list, here in miles.
        synchronized (server) {
            // Changed under the lock. With miles selected, 1609344 shows as "1000.000 mile", which
            // means the row divides by 1609.344 and keeps three decimals.
            serverStatus(VAN).put("mileage", 1609344);
        }
        // The unit preference is switched before the pull, so the reload draws its rows in miles.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("mMileORKm", true).apply();
        pullDown(main.findViewById(R.id.custom_view));
        waitFor(() -> text(row(list, VAN), R.id.tv_mileage_detail).equals("1000.000 mile"));
        assertEquals("33840.703 mile", text(row(list, CAR), R.id.tv_mileage_detail));
    }

    @Test
    public void aRefusedReloadStopsTheRefreshIndicator() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        homeList(main);
        synchronized (server) {
            // With "maintenance" set, the server refuses the reload that the pull starts.
            server.state().put("maintenance", true);
        }
        ViewGroup refreshView = main.findViewById(R.id.custom_view);
        pullDown(refreshView);
        // The header's height is above zero right after the pull. It must return to 0 once the
        // refused reply is handled, so the indicator is not left showing.
        assertTrue(refreshView.getChildAt(0).getLayoutParams().height > 0);
        waitFor(() -> refreshView.getChildAt(0).getLayoutParams().height == 0);
    }

    @Test
    public void theNetworkCheckRunsOncePerViewAndEndsWithTheScreen() {
        storeAccount("alice", "alice123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        Fragment home = fragments.getFragments().stream().filter(f -> f instanceof MainTabHome).findFirst().get();
        // The home fragment's executor that runs its network check.
        ScheduledThreadPoolExecutor scheduler = ReflectionHelpers.getField(home, "mScheduler");
        // Detaching and attaching again makes the fragment build a new view. The check must then
        // still be scheduled only once.
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        // Cancelled tasks can remain in the queue, so only tasks that are still live are counted.
        assertEquals(1, scheduler.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count());
        controller.pause().stop().destroy();
        // Destroying the activity must shut the executor down.
        assertTrue(scheduler.isShutdown());
    }

    @Test
    public void withoutNetworkTheBannerShowsAndTheListComesFromTheDeviceStore() {
        homeList(startMain("alice", "alice123"));
        // The app starts again (an empty cache) with no network.
        DataCacheManager.instance().clear(null, false);
        ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
        // Both mobile and Wi-Fi are reported disconnected, so the app sees no connection at all.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = homeList(offline);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.network_unable_pannel).getVisibility());
        // With no network, these rows come from the device store that the first start filled.
        assertEquals("Delivery Van", text(row(list, VAN), R.id.tv_title_detail));
        assertEquals("Truck 7", text(row(list, TRUCK), R.id.tv_title_detail));
    }

    @Test
    public void deviceReportsReachTheRowOverTheWebsocket() throws Exception {
        ListView list = homeList(startMain("alice", "alice123"));
        // The websocket signed in with the session's token.
        waitFor(() -> server.signedInSockets("alice") == 1);
        assertEquals(R.mipmap.ic_engine_offline, image(row(list, TRUCK), R.id.device_engine_control_img));
        assertEquals(R.mipmap.ic_gps_gray, image(row(list, TRUCK), R.id.img_gps_detail));
        // The report's speed 42.5 and altitude 910 must appear on the truck's row as "42.500km/h"
        // and "910.00m".
        server.report(TRUCK, 12.9756, 77.6066, 42.5, 1, 0, 910);
        waitFor(() -> text(row(list, TRUCK), R.id.tv_speed_detail).equals("42.500km/h"));
        View truck = row(list, TRUCK);
        assertEquals("910.00m", text(truck, R.id.tv_altitude_detail));
        // Online now: its commands are enabled.
        assertEquals(R.mipmap.ic_gps_green, image(truck, R.id.img_gps_detail));
        assertEquals(R.mipmap.ic_engine_off, image(truck, R.id.device_engine_control_img));
        waitFor(() -> marquee(row(list, TRUCK)).equals("MG Road, Bengaluru, Karnataka, India"));
    }

    @Test
    public void lockArmsAndDisarmsAndIsRefusedWithoutPermission() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        ListView list = homeList(main);
        row(list, VAN).findViewById(R.id.device_lock_button).performClick();
        // A progress dialog shows while the lock command waits for the server's answer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> image(row(list, VAN), R.id.device_lock_img) == R.mipmap.ic_arm_disarm_unlock);
        // The server's antithefted_status is 1 after the first tap and 0 after the second.
        assertEquals(1, serverStatus(VAN).getInt("antithefted_status"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        row(list, VAN).findViewById(R.id.device_lock_button).performClick();
        waitFor(() -> image(row(list, VAN), R.id.device_lock_img) == R.mipmap.ic_arm_disarm_lock);
        assertEquals(0, serverStatus(VAN).getInt("antithefted_status"));

        // The truck (device permission 0) comes online: both commands are refused.
        server.report(TRUCK, 13.028, 77.54, 0, 0, 0);
        waitFor(() -> row(list, TRUCK).findViewById(R.id.device_lock_button).isEnabled());
        row(list, TRUCK).findViewById(R.id.device_lock_button).performClick();
        waitForToast(main, R.string.str_have_no_permission);
        // Reset so that the second wait needs a new toast, raised by the engine button.
        ShadowToast.reset();
        row(list, TRUCK).findViewById(R.id.device_engine_control_button).performClick();
        waitForToast(main, R.string.str_have_no_permission);
        // Neither refused command changed the truck's state on the server.
        assertEquals(0, serverStatus(TRUCK).getInt("antithefted_status"));
    }

    @Test
    public void theDemoAccountMayNotSendCommands() throws Exception {
        MainActivity main = startMain("demo", "demo");
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.device_lock_button).performClick();
        waitForToast(main, R.string.str_have_no_permission);
        // No dialog was opened at all, so the refusal came before any request.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, serverStatus("860000000000052").getInt("antithefted_status"));
    }

    @Test
    public void engineButtonAsksTheDevicePassword() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        ListView list = homeList(main);
        row(list, VAN).findViewById(R.id.device_engine_control_button).performClick();
        // A wrong password gets the error_password_mismatch message and leaves relay at 0. The
        // correct password switches it to 1.
        enterPassword("0000");
        waitForMessage(main, R.string.error_password_mismatch);
        assertEquals(0, serverStatus(VAN).getInt("relay"));

        row(list, VAN).findViewById(R.id.device_engine_control_button).performClick();
        enterPassword("1234");
        waitFor(() -> image(row(list, VAN), R.id.device_engine_control_img) == R.mipmap.ic_engine_on);
        assertEquals(1, serverStatus(VAN).getInt("relay"));
    }

    @Test
    public void clearAlertsClearsTheRowsAlertText() throws Exception {
        ListView list = homeList(startMain("alice", "alice123"));
        row(list, VAN).findViewById(R.id.clear_alerts_button).performClick();
        // Clearing sets the server's alerts to 0, shows alerts_no on the row and disables the
        // button.
        waitFor(() -> text(row(list, VAN), R.id.tv_alert_detail).equals(context.getString(R.string.alerts_no)));
        assertEquals(0, serverStatus(VAN).getLong("alerts"));
        assertFalse(row(list, VAN).findViewById(R.id.clear_alerts_button).isEnabled());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void searchFiltersByNameOrImeiAndSelectsThePickedRow() {
        MainActivity main = startMain("alice", "alice123");
        ListView list = main.findViewById(R.id.list);
        // One row fits on this screen.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 1);
        main.findViewById(R.id.img_home_search).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        EditText filter = search.findViewById(R.id.edit_search_filter);
        ListView results = search.findViewById(R.id.search_drop_down_list);
        // "0029" matches the car's IMEI only. "TRUCK" matches the truck's name despite the
        // different case.
        filter.setText("0029");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(CAR, ((JSONObject) results.getAdapter().getItem(0)).optString("imei"));
        filter.setText("TRUCK");
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);
        assertTrue(search.isFinishing());
        assertEquals(Constants.SearchCode, shadowOf(search).getResultCode());

        // The result is delivered by hand. The main list then checks position 2, the truck, and
        // scrolls it to the top.
        shadowOf(main).receiveResult(request, Constants.SearchCode, shadowOf(search).getResultIntent());
        assertEquals(2, list.getCheckedItemPosition());
        waitFor(() -> list.getFirstVisiblePosition() == 2);
    }

    @Test
    public void aFilteredListShowsTheMatchingVehicles() {
        ListView list = homeList(startMain("alice", "alice123"));
        ((Filterable) list.getAdapter()).getFilter().filter("truck");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Truck 7", text(list.getChildAt(0), R.id.tv_title_detail));
    }

    /** Where the address line draws its text now; it moves left while the line scrolls. */
    static float marqueeX(MarqueeTextView line) {
        // Reads the "x" of the marquee's drawn text by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(line, "text"), "x");
    }

    @Test
    public void theAddressLineStopsScrollingWhenTheScreenCloses() throws Exception {
        storeAccount("alice", "alice123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = homeList(controller.get());
        waitFor(() -> marquee(row(list, VAN)).startsWith("Peenya"));
        MarqueeTextView line = row(list, VAN).findViewById(R.id.tv_location_detail);
        // An x below 0 shows that the line has started scrolling.
        waitFor(() -> marqueeX(line) < 0);
        controller.pause().stop().destroy();
        // Two samples taken 400 ms apart after destroy must be exactly equal, which means
        // scrolling ended with the screen.
        Thread.sleep(400);
        float x = marqueeX(line);
        Thread.sleep(400);
        assertEquals(x, marqueeX(line), 0);
    }

    /**
     * Waits until no photo download of the app runs: its guard clears as soon as a download
     * thread starts, so a refresh may fetch the same photos twice at once.
     */
    private static void waitForPhotoDownloads() {
        // Polls every thread's stack for a run() frame in an inner class of Utils, and treats such
        // a frame as a photo download in progress.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(Utils.class.getName() + "$") && frame.getMethodName().equals("run"))));
    }

    /** The colour in the middle of the JPEG file (read with the JVM's decoder). */
    private static Color centreColour(File jpeg) throws Exception {
        BufferedImage image = ImageIO.read(jpeg);
        // Samples only the centre pixel. The tests compare green and red there with a margin of
        // 40.
        return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
    }

    /** The colour in the middle of the photo the open DeviceIconDialog shows. */
    private static Color shownPhotoColour() {
        // The photo dialog's ImageView, with id dialog_id, holds the shown photo as a
        // BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_id)).getDrawable()).getBitmap();
        return new Color(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void devicePhotosAreDownloadedShownAndUsedByTheMarkers() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        ListView list = homeList(main);
        File van = new File(PhotoUtils.getPhotoPath(), VAN + ".jpg");
        // Each download ends by storing the server's timestamp.
        ImageTimeStampHelper timestamps = new ImageTimeStampHelper(context);
        // After both stored timestamps match the server's values, the test still waits for
        // download threads to end before it reads the files.
        waitFor(() -> timestamps.getTimeStamp(VAN) == 1795168800000L && timestamps.getTimeStamp(CAR) == 1795255200000L);
        waitForPhotoDownloads();
        assertTrue(van.exists());
        // The truck has no photo on the server.
        assertFalse(new File(PhotoUtils.getPhotoPath(), TRUCK + ".jpg").exists());

        // The first photo is mostly green and the replacement mostly red, so the colour shows
        // which file is on disk.
        assertTrue(centreColour(van).getGreen() > centreColour(van).getRed() + 40);
        row(list, VAN).findViewById(R.id.img_device_icon).performClick();
        // Exact equality: the dialog must show the file on disk.
        assertEquals(centreColour(van), shownPhotoColour());

        // The live map's markers are drawn with the photo...
        row(list, VAN).findViewById(R.id.device_tracking_button).performClick();
        Robolectric.buildActivity(MapViewActivity.class, started(main, MapViewActivity.class)).setup();
        // Cache key of the van's marker: its IMEI followed by "-marker_alert-osm". A cached bitmap
        // shows that the map built the marker.
        String markerKey = VAN + "-marker_alert-osm";
        assertNotNull(MarkerIconCache.instance().getBitmapFromMemCache(markerKey));
        // ...and a new photo on the server replaces it at the next refresh.
        synchronized (server) {
            // A new timestamp and colour make the server serve a different photo at the next
            // refresh.
            server.state().getJSONObject("device_icons").getJSONObject(VAN).put("timestamp", 1795400000000L).put("color", "#c62828");
        }
        ShadowDialog.getLatestDialog().dismiss();
        pullDown(main.findViewById(R.id.custom_view));
        // The refresh must drop the old marker bitmap once the photo has changed.
        waitFor(() -> MarkerIconCache.instance().getBitmapFromMemCache(markerKey) == null);
        waitForPhotoDownloads();
        assertTrue(centreColour(van).getRed() > centreColour(van).getGreen() + 40);
        row(list, VAN).findViewById(R.id.img_device_icon).performClick();
        assertEquals(centreColour(van), shownPhotoColour());
    }

    @Test
    public void trackingAndReviewButtonsOpenTheirScreensForTheRow() {
        MainActivity main = startMain("alice", "alice123");
        ListView list = homeList(main);
        row(list, CAR).findViewById(R.id.device_tracking_button).performClick();
        Intent map = started(main, MapViewActivity.class);
        // The "imei" extra carries the row's IMEI to both the map and the review screen.
        assertEquals(CAR, map.getStringExtra("imei"));
        // Building each screen from its intent checks that it starts with the extras it was given.
        Robolectric.buildActivity(MapViewActivity.class, map).setup();
        row(list, CAR).findViewById(R.id.device_review_button).performClick();
        Intent review = started(main, ReviewSelectActivity.class);
        assertEquals(CAR, review.getStringExtra("imei"));
        Robolectric.buildActivity(ReviewSelectActivity.class, review).setup();
    }
}
