/*
 * Exercises history review end to end under Robolectric. A device and a range picked on the Review
 * tab or on ReviewSelectActivity become the extras of a ReviewActivity intent. The review then
 * starts PlayBackJourneyActivity for a result, and the journey, day or whole range it returns is
 * loaded and played on the osmdroid map with its track, car marker, alert markers and seek bar.
 * Robolectric only records started activities, so each screen is built by hand from the intent its
 * caller started, and its result is fed back through returnTo before the caller reacts. Server
 * replies arrive off the main thread, so every check on loaded data sits in a waitFor loop.
 */
package com.solvavia.tracker;

import static com.solvavia.tracker.MapScreensTest.linePoints;
import static com.solvavia.tracker.MapScreensTest.steps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.map.osm.OSMReviewFragment;
import com.solvavia.tracker.view.MarqueeTextView;
import com.solvavia.tracker.view.PickViewPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * History review: the Review tab and ReviewSelectActivity, the journey picker and the
 * playback map, on the stand-in's history of 2026-12-01..07 (UTC, the JVM's zone here). Native
 * graphics, since the map's POI labels are drawn into bitmaps of the text's measured size.
 */
@Config(qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest extends AppTestBase {

    /**
     * IMEI of the first device, the van; storedAddress uses it as the key of the van's snapshot
     * history in the server state.
     */
    static final String VAN = "860000000000011";

    /**
     * Runs only the main-looper tasks already due; delayed ones stay queued until the clock is
     * advanced, as nextFrame does.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's next frames too, which lay out changed lists. */
    static void nextFrame() {
        // Advancing the paused looper's clock by 100 ms also runs delayed tasks, which idle leaves
        // queued, so afterwards list rows exist for getChildAt and the visible positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Both picker dialogs extend AlertDialog, so the same cast reaches their buttons. Idling
     * afterwards applies what the button's listener posts, such as the next dialog or a new text,
     * before the caller reads it.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Picks a day of December 2026 through the span's date picker, then the time when hour >= 0. */
    static void pick(View span, int day, int hour, int minute) {
        // The click opens the date picker; idling lets it show, so getLatestDialog returns it
        // rather than an older dialog.
        span.performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is December.
        date.updateDate(2026, 11, day);
        click(date, DialogInterface.BUTTON_POSITIVE);
        // A negative hour stops after the date and waits for no time dialog.
        if (hour < 0)
            return;
        // The date's OK is expected to have opened the time picker, which is now the latest
        // dialog; any other dialog makes this cast fail.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        click(time, DialogInterface.BUTTON_POSITIVE);
    }

    /** The active network: a ConnectivityManager type, or none for -1. */
    static void setNetwork(int type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Null means no active network. Otherwise it is a connected, available network of the
        // given type with subtype 0; TYPE_WIFI, for example, lets a submit start the review
        // without the mobile-data question.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The next screen the caller started (for a result or not), past permission requests. */
    static Intent next(Activity caller, boolean forResult) {
        // Implicit intents have no component, like the permission requests, and are skipped until
        // an explicit one comes up. An empty queue yields null, so the loop ends with a
        // NullPointerException rather than spinning.
        while (true) {
            Intent intent = forResult ? shadowOf(caller).getNextStartedActivityForResult().intent
                    : shadowOf(caller).getNextStartedActivity();
            if (intent.getComponent() != null)
                return intent;
        }
    }

    /**
     * Drains the started-activity queue, failing if any remaining intent names a component.
     * Draining also means a later call to next only sees activities started after this point.
     */
    static void noneStarted(Activity caller) {
        Intent intent;
        while ((intent = shadowOf(caller).getNextStartedActivity()) != null)
            assertNull(intent.getComponent());
    }

    static View tab(MainActivity main, int tabId, Class<?> type) {
        // Clicking the tab button and idling commits the fragment switch. The first fragment of
        // the given class is then taken, because tab fragments share view ids and a lookup by id
        // on the activity could hit another tab.
        main.findViewById(tabId).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError("no tab " + type);
    }

    /** The text a MarqueeTextView draws itself (its setText(String) keeps it apart from TextView's). */
    static String drawn(View parent, int id) throws Exception {
        // Reads the private field text by reflection, then that object's field content. Renaming
        // either field in MarqueeTextView breaks this helper with NoSuchFieldException.
        Field text = MarqueeTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        // The view with this id under parent must be a MarqueeTextView, or Field.get fails with
        // IllegalArgumentException.
        Object drawn = text.get(parent.findViewById(id));
        Field content = drawn.getClass().getDeclaredField("content");
        content.setAccessible(true);
        return (String) content.get(drawn);
    }

    /** The address the stand-in holds for a snapshot. */
    static String storedAddress(AppTestBase test, String imei, long id) throws JSONException {
        // Locking the server object keeps this read consistent with the server thread's writes;
        // the tests' other reads and writes of the state take the same lock.
        synchronized (test.server) {
            JSONArray history = test.server.state().getJSONObject("snapshots").getJSONArray(imei);
            // A linear scan by snapshot id. An id not found gives null, and a snapshot without the
            // key gives optString's default.
            for (int i = 0; i < history.length(); i++)
                if (history.getJSONObject(i).getLong("id") == id)
                    return history.getJSONObject(i).optString("address");
        }
        return null;
    }

    /**
     * Waits for the address lookups of the home list's rows on screen. ReverseGeocoding keeps one
     * pending lookup a device, which a later request for the device joins (leaving its own view
     * be).
     */
    static void homeAddressesLooked(MainActivity main) {
        // Three waits in order: rows exist, then a frame lays them out so the first and last
        // visible positions are valid, then every visible row's position is in the geocoding
        // cache.
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        nextFrame();
        waitFor(() -> {
            for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
                JSONObject status = ((JSONObject) list.getItemAtPosition(i)).optJSONObject("status");
                // The cache key is the two doubles joined by a comma in Double's default string
                // form, so 1.5 and 2.25 give "1.5,2.25"; it must match the key format
                // ReverseGeocoding stores.
                if (!ReverseGeocoding.cache().containsKey(status.optDouble("lat") + "," + status.optDouble("lng")))
                    return false;
            }
            return true;
        });
    }

    /** Carol's session with her device taken off the stand-in, so the app has none. */
    static MainActivity startWithoutDevices(AppTestBase test) throws JSONException {
        // Removing the device entries this account owns before sign-in leaves the app an empty
        // device list.
        synchronized (test.server) {
            JSONArray devices = test.server.state().getJSONArray("devices");
            // Walking backwards keeps the indexes not yet visited valid while entries are removed.
            for (int i = devices.length() - 1; i >= 0; i--)
                if (devices.getJSONObject(i).getString("owner").equals("carol"))
                    devices.remove(i);
        }
        // The account is stored before the activity is built, so setup finds it.
        test.storeAccount("carol", "carol123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One signed-in socket for the account shows the session is up before the caller goes on.
        waitFor(() -> test.server.signedInSockets("carol") == 1);
        return main;
    }

    /** The Review tab's choice of the first device (the van) from 00:00 of one day to 23:59 of another. */
    private View reviewTab(MainActivity main, int fromDay, int toDay) {
        // The device spinner stays at its first entry. The start takes 00:00 and the end 23:59, so
        // reviewTab(main, 2, 2) covers all of day 2.
        View tab = tab(main, R.id.tab_review, MainTabReview.class);
        pick(tab.findViewById(R.id.span_start_date), fromDay, 0, 0);
        pick(tab.findViewById(R.id.span_end_date), toDay, 23, 59);
        return tab;
    }

    /**
     * Kept so a test can drive the opened review's lifecycle later, as
     * leavingBeforeTheSnapshotsArriveShowsNothing does with pause, stop and destroy.
     */
    private ActivityController<ReviewActivity> reviewController;

    private ReviewActivity openReview(int fromDay, int toDay) {
        MainActivity main = startMain("alice", "alice123");
        // The home list's address lookups are awaited first, so the review's lookups of the same
        // device don't join one still pending for a home row. Wi-Fi lets the submit start the
        // review without a confirm dialog.
        homeAddressesLooked(main);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        reviewTab(main, fromDay, toDay).findViewById(R.id.review_right_id).performClick();
        // The review is built from the intent the tab started; setup runs its create, start and
        // resume.
        reviewController = Robolectric.buildActivity(ReviewActivity.class, next(main, false)).setup();
        return reviewController.get();
    }

    /** The journey picker as the review opened it, once its list is in. */
    private static PlayBackJourneyActivity picker(Intent request) {
        // Built from the review's own request, so its extras carry the device and range the review
        // was given.
        PlayBackJourneyActivity picker = Robolectric.buildActivity(PlayBackJourneyActivity.class, request).setup().get();
        // The totals are written once the journeys and the snapshots after them are in.
        TextView total = picker.findViewById(R.id.tx_total_distance);
        waitFor(() -> total.length() > 0);
        return picker;
    }

    /** The review of the given days, with the picker's whole range chosen. */
    private ReviewActivity reviewWholeRange(int fromDay, int toDay) {
        // The review opens the picker by itself, so its request is next in the for-result queue.
        // The total span then hands back the whole range.
        ReviewActivity review = openReview(fromDay, toDay);
        Intent request = next(review, true);
        PlayBackJourneyActivity picker = picker(request);
        picker.findViewById(R.id.total_span).performClick();
        returnTo(review, request, picker);
        return review;
    }

    /** Picks the second map layer (Google satellite) from the review's layer chooser. */
    private static void pickSecondLayer(ReviewActivity review) {
        review.findViewById(R.id.button_switch_map).performClick();
        Intent layers = next(review, true);
        // The chooser's content root holds its list of layers as first child; position 1 is the
        // second entry.
        Activity chooser = Robolectric.buildActivity(PickViewPopupWindow.class, layers).setup().get();
        ((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 0);
        returnTo(review, layers, chooser);
    }

    /** Finds a device by name on the SearchActivity the caller started, and hands it back. */
    static void search(Activity caller, String filter) {
        // The caller must already have started SearchActivity for a result, for example through
        // its search icon. The typed filter narrows the list, and row 0 is the device handed back.
        Intent request = next(caller, true);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_filter)).setText(filter);
        ((ListView) search.findViewById(R.id.search_drop_down_list)).performItemClick(null, 0, 0);
        returnTo(caller, request, search);
    }

    static void returnTo(Activity caller, Intent request, Activity picked) {
        // picked must have finished. Its result code and intent are then delivered through
        // receiveResult, which needs the very intent the caller started in order to match the
        // request code.
        assertTrue(picked.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
    }

    private static MapView map(ReviewActivity review) {
        return review.findViewById(R.id.osmMapView);
    }

    /** The parking and alarm markers on the map. */
    private static int alertMarkers(ReviewActivity review) {
        int count = 0;
        // Alert markers are told apart by the shared title "alert"; the car marker and other
        // overlays aren't counted.
        for (Overlay overlay : map(review).getOverlays())
            if (overlay instanceof Marker && "alert".equals(((Marker) overlay).getTitle()))
                count++;
        return count;
    }

    private static Marker car(ReviewActivity review) {
        // The car marker is found by its info window's class rather than its title, and the first
        // match is taken.
        for (Overlay overlay : map(review).getOverlays())
            if (overlay instanceof Marker && ((Marker) overlay).getInfoWindow() instanceof OSMReviewFragment.ReviewCarInfoWindow)
                return (Marker) overlay;
        throw new AssertionError("no car marker");
    }

    private static View bubble(ReviewActivity review) {
        // The info window's view is read directly, so the tests see the bubble's texts change as
        // the seek bar moves.
        return car(review).getInfoWindow().getView();
    }

    /**
     * Three devices are listed, a preset fills the end text, the search picks the truck, and the
     * picked span is what the started intent carries. The extras are milliseconds: 1796320800000
     * minus 1796193000000 is 127800000 ms, or 35.5 hours, which runs from 06:30 of day 2 to 18:00
     * of day 3.
     */
    @Test
    public void reviewTabOpensTheChosenDeviceAndRange() {
        MainActivity main = startMain("alice", "alice123");
        View tab = tab(main, R.id.tab_review, MainTabReview.class);
        Spinner devices = tab.findViewById(R.id.device_spinner);
        assertEquals(3, devices.getAdapter().getCount());
        // A preset fills both texts: "Yesterday" ends at 23:59.
        ((Spinner) tab.findViewById(R.id.date_spinner)).setSelection(1);
        idle();
        assertTrue(text(tab, R.id.text_end_date).endsWith("23 : 59"));
        // The search icon finds the truck by name.
        tab.findViewById(R.id.img_review_search).performClick();
        search(main, "Truck");
        assertEquals("860000000000037", ((JSONObject) devices.getSelectedItem()).optString("imei"));

        // Hour and minute go through the time picker, so the start text shows them as "HH : mm"
        // after the date.
        pick(tab.findViewById(R.id.span_start_date), 2, 6, 30);
        pick(tab.findViewById(R.id.span_end_date), 3, 18, 0);
        assertEquals("02 / 12 / 2026  06 : 30", text(tab, R.id.text_start_date));
        // Wi-Fi, so the submit starts the review at once.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        tab.findViewById(R.id.review_right_id).performClick();
        Intent started = next(main, false);
        assertEquals(ReviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("860000000000037", started.getStringExtra("imei"));
        assertEquals(1796193000000L, started.getLongExtra("start_date", 0));   // 2026-12-02 06:30
        assertEquals(1796320800000L, started.getLongExtra("end_date", 0));     // 2026-12-03 18:00
    }

    /**
     * Home row 1's review button opens ReviewSelectActivity with that row's device preselected;
     * the count wait plus a frame make sure the row view exists. The range here is 00:00 to 12:00
     * of day 4, and the extras differ by 43200000 ms, which is 12 hours.
     */
    @Test
    public void reviewSelectFromAHomeRowOpensTheReview() {
        MainActivity main = startMain("alice", "alice123");
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        nextFrame();
        list.getChildAt(1).findViewById(R.id.device_review_button).performClick();
        ReviewSelectActivity select = Robolectric.buildActivity(ReviewSelectActivity.class, next(main, false)).setup().get();
        Spinner devices = select.findViewById(R.id.device_spinner);
        // Idling lets the spinner take the preselected device before it is read.
        idle();
        assertEquals("860000000000029", ((JSONObject) devices.getSelectedItem()).optString("imei"));
        pick(select.findViewById(R.id.span_start_date), 4, 0, 0);
        pick(select.findViewById(R.id.span_end_date), 4, 12, 0);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        select.findViewById(R.id.select_right_id).performClick();
        Intent started = next(select, false);
        assertEquals(ReviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("860000000000029", started.getStringExtra("imei"));
        assertEquals(1796342400000L, started.getLongExtra("start_date", 0));   // 2026-12-04 00:00
        assertEquals(1796385600000L, started.getLongExtra("end_date", 0));     // 2026-12-04 12:00
        // Its search icon picks another device.
        select.findViewById(R.id.img_review_search).performClick();
        search(select, "Truck");
        // The range picked earlier and the Wi-Fi network still hold, so only the device changes in
        // the next started intent.
        select.findViewById(R.id.select_right_id).performClick();
        assertEquals("860000000000037", next(select, false).getStringExtra("imei"));
    }

    /**
     * reviewTab(main, 3, 2) puts the start after the end, and the submit refuses that with a
     * toast. The end is then fixed and the network cases run in turn.
     */
    @Test
    public void submitChecksTheRangeAndTheNetwork() {
        MainActivity main = startMain("alice", "alice123");
        View tab = reviewTab(main, 3, 2);
        tab.findViewById(R.id.review_right_id).performClick();
        assertEquals(main.getString(R.string.str_alert_start_date_must_less_than_end_date), ShadowToast.getTextOfLatestToast());

        pick(tab.findViewById(R.id.span_end_date), 3, 23, 59);
        // With no active network the submit only toasts. noneStarted also confirms that the
        // earlier range refusal started nothing.
        setNetwork(-1);
        tab.findViewById(R.id.review_right_id).performClick();
        assertEquals(main.getString(R.string.net_not_connected), ShadowToast.getTextOfLatestToast());
        noneStarted(main);

        // Not on Wi-Fi the user is asked: No stays, Yes opens the review.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The same submit runs twice: first No, after which nothing may have started, then Yes,
        // which starts the review checked after the loop.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            tab.findViewById(R.id.review_right_id).performClick();
            // The confirm dialog is the latest dialog and carries the not-on-Wi-Fi message.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.net_not_wifi), shadowOf(confirm).getMessage().toString());
            click(confirm, button);
            if (button == DialogInterface.BUTTON_NEGATIVE)
                noneStarted(main);
        }
        assertEquals(ReviewActivity.class.getName(), next(main, false).getComponent().getClassName());
    }

    /**
     * With no devices the submit shows the select-one-device dialog and starts nothing.
     */
    @Test
    public void submitWithoutADeviceAsksForOne() throws Exception {
        MainActivity main = startWithoutDevices(this);
        reviewTab(main, 2, 3).findViewById(R.id.review_right_id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.select_one_device), shadowOf(dialog).getMessage().toString());
        noneStarted(main);
    }

    /**
     * The truck's device entry loses its config before sign-in. The review and report tab
     * spinners, and a ReviewSelectActivity opened on the truck, must then all show "Unknown" as
     * its title.
     */
    @Test
    public void aDeviceWithoutConfigIsListedAsUnknown() throws Exception {
        // The server sends the truck without its config.
        synchronized (server) {
            JSONArray devices = server.state().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).getJSONObject("device").getString("imei").equals(HomeTabTest.TRUCK))
                    devices.getJSONObject(i).getJSONObject("device").remove("config");
        }
        MainActivity main = startMain("alice", "alice123");
        for (int tabId : new int[]{R.id.tab_review, R.id.tab_report}) {
            Spinner devices = tab(main, tabId, tabId == R.id.tab_review ? MainTabReview.class : MainTabReport.class).findViewById(R.id.device_spinner);
            // Position 2 is the third device, the truck.
            devices.setSelection(2);
            idle();
            assertEquals("Unknown", text(devices.getSelectedView(), R.id.main_title));
        }
        // Opened directly with the truck's IMEI, so the select screen preselects it.
        Intent select = new Intent(main, ReviewSelectActivity.class).putExtra("imei", HomeTabTest.TRUCK).putExtra("homeORback", "0");
        Spinner devices = Robolectric.buildActivity(ReviewSelectActivity.class, select).setup().get().findViewById(R.id.device_spinner);
        idle();
        assertEquals("Unknown", text(devices.getSelectedView(), R.id.main_title));
        // The find-vehicle screen opens too.
        Robolectric.buildActivity(FindingActivity.class).setup();
    }

    /**
     * Days 5 and 6 give two groups, and the totals cover both days. Day 6's rows are checked, then
     * each kind of choice is returned and its effect on the review's seek bar awaited.
     */
    @Test
    public void journeyPickerListsTheDaysAndReturnsTheChoice() throws Exception {
        ReviewActivity review = openReview(5, 6);
        // The review opens the picker once its map is ready.
        Intent request = next(review, true);
        assertEquals(PlayBackJourneyActivity.class.getName(), request.getComponent().getClassName());
        PlayBackJourneyActivity picker = picker(request);
        assertEquals("Total mileage: 83.278km", text(picker, R.id.tx_total_distance));
        assertEquals("Driving time: 02:04:00", text(picker, R.id.tx_total_driving));
        assertEquals("Idle time: 00:42:00", text(picker, R.id.tx_total_idle));
        ExpandableListView list = picker.findViewById(R.id.exandableListView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // 6 December: its three journeys and, after them, the parked snapshot of 12:07.
        list.expandGroup(1);
        nextFrame();
        View day = list.getChildAt(1);
        assertEquals("06/12/2026", text(day, R.id.trip_date));
        assertEquals("Total mileage: 52.465km", text(day, R.id.tx_mileage));
        // The visible rows after expanding group 1 are group 0's header, group 1's header, its
        // three journeys and the parked row, six in all; flat position 2 is therefore group 1's
        // first child.
        assertEquals(6, list.getChildCount());
        View first = list.getChildAt(2);
        assertEquals("03:30:00", text(first, R.id.text_start_Time));
        assertEquals("03:47:00", text(first, R.id.text_end_time));
        assertEquals("11.109km", text(first, R.id.tx_distance));
        assertEquals("12:07:00", text(list.getChildAt(5), R.id.text_start_Time));
        // The empty addresses are looked up and put back on the stand-in.
        waitFor(() -> {
            try {
                // Each check may throw a checked exception, so it is rethrown unchecked inside the
                // lambda.
                return drawn(first, R.id.text_start_address).startsWith("Peenya")
                        && drawn(first, R.id.text_end_address).startsWith("MG Road")
                        && storedAddress(this, VAN, 1181).startsWith("MG Road");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // A journey returns 3; the next picker reuses the list and returns 2 for a day's eye, 1 for the total.
        list.performItemClick(first, 2, 0);
        // A journey returns DETAIL_REQUEST with its group and child: group 1, child 0, from flat
        // position 2.
        assertEquals(PlayBackJourneyActivity.DETAIL_REQUEST, shadowOf(picker).getResultCode());
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("group", -1));
        assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra("child", -1));
        returnTo(review, request, picker);
        SeekBar seek = review.findViewById(R.id.seek_bar);
        // The review has applied the journey once the seek bar's max is 10 and one alert marker
        // shows.
        waitFor(() -> seek.getMax() == 10 && alertMarkers(review) == 1);
        // Each row holds the view to click, the expected result code and the seek bar max to
        // await: the first day's indicator gives 28, the total gives 72.
        int[][] choices = {{R.id.more_indicator, PlayBackJourneyActivity.DAY_REQUEST, 28}, {R.id.total_span, PlayBackJourneyActivity.FULL_REQUEST, 72}};
        for (int[] choice : choices) {
            review.findViewById(R.id.button_select_journey).performClick();
            request = next(review, true);
            // Built without waiting for the totals, because the reopened picker reuses the list;
            // nextFrame alone lays out its rows.
            picker = Robolectric.buildActivity(PlayBackJourneyActivity.class, request).setup().get();
            list = picker.findViewById(R.id.exandableListView);
            nextFrame();
            (choice[0] == R.id.total_span ? picker.findViewById(R.id.total_span) : list.getChildAt(0).findViewById(choice[0])).performClick();
            assertEquals(choice[1], shadowOf(picker).getResultCode());
            returnTo(review, request, picker);
            waitFor(() -> seek.getMax() == choice[2]);
        }
        // The journey chosen again comes from the snapshots already loaded, with its markers.
        review.findViewById(R.id.button_select_journey).performClick();
        request = next(review, true);
        picker = Robolectric.buildActivity(PlayBackJourneyActivity.class, request).setup().get();
        list = picker.findViewById(R.id.exandableListView);
        // Picking group 1's first journey again must give the same seek bar max and marker count
        // as the first time.
        list.expandGroup(1);
        nextFrame();
        list.performItemClick(list.getChildAt(2), 2, 0);
        returnTo(review, request, picker);
        waitFor(() -> seek.getMax() == 10 && alertMarkers(review) == 1);
    }

    /**
     * Whole-range playback of day 2: the track, the car's bubble at each seek position, the mile
     * setting, timed play, pause and stop, the layer choice, and the shutdown of the step threads.
     */
    @Test
    public void playbackDrawsTheTrackAndPlaysIt() throws Exception {
        ReviewActivity review = reviewWholeRange(2, 2);
        // The day's 43 snapshots, its three parkings and one overspeed.
        SeekBar seek = review.findViewById(R.id.seek_bar);
        waitFor(() -> seek.getMax() == 43 && alertMarkers(review) == 4);
        PathOverlay track = null;
        for (Overlay overlay : map(review).getOverlays())
            if (overlay instanceof PathOverlay && track == null)
                track = (PathOverlay) overlay;
        // One track point per snapshot: 43, the same as the seek bar's max.
        assertEquals(43, track.getNumberOfPoints());
        // The track starts where the car stands, at the first snapshot.
        GeoPoint start = linePoints(track).get(0);
        assertEquals(car(review).getPosition().getLatitude(), start.getLatitude(), 1e-6);
        assertEquals(car(review).getPosition().getLongitude(), start.getLongitude(), 1e-6);
        View bubble = bubble(review);
        assertEquals("Delivery Van", text(bubble, R.id.title));
        assertEquals("2026-12-02 03:30:00", text(bubble, R.id.time));
        assertEquals("Peenya Industrial Area, Bengaluru, Karnataka, India", text(bubble, R.id.address));

        // The seek bar jumps to the overspeed.
        seek.setProgress(3);
        // Idling applies the seek change to the bubble before its texts are read.
        idle();
        assertEquals("Overspeed", text(bubble, R.id.alerts));
        assertEquals("96.5 km/h", text(bubble, R.id.speed));
        assertEquals("4.646 km(52.464 km)", text(bubble, R.id.mileage));
        assertEquals("2026-12-02 03:36:00", text(bubble, R.id.time));
        assertEquals("888.00m", text(bubble, R.id.altitude));
        // Its address is looked up (with the alert markers' lookups of the van, which it joins),
        // and shown when the bubble opens again.
        waitFor(() -> ReverseGeocoding.cache().containsKey("13.007778,77.556943"));
        // Miles are switched on through the pref the settings switch writes. Moving to 4 and back
        // to 3 redraws the bubble with the cached address and the new unit: 4.646 km divided by
        // 1.609344 gives 2.887 miles, and 52.464 km gives 32.600.
        PreferenceManager.getDefaultSharedPreferences(review).edit().putBoolean("mMileORKm", true).apply();
        seek.setProgress(4);
        seek.setProgress(3);
        idle();
        assertEquals("Yeshwanthpur, Bengaluru, Karnataka, India", text(bubble, R.id.address));
        assertEquals("2.887 miles(32.600 miles)", text(bubble, R.id.mileage));

        // At 10 X a step takes 150 ms: play, pause, stop.
        review.findViewById(R.id.button_speed_vehicle).performClick();
        // The speed choices sit in the latest popup window; position 4 of the 5 is "10 X".
        ListView speeds = shadowOf(review.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvGroup);
        assertEquals(5, speeds.getCount());
        speeds.performItemClick(null, 4, 0);
        assertEquals("10 X", text(review, R.id.text_speed_vehicle));
        review.findViewById(R.id.img_play_btn).performClick();
        // Playback must pass progress 6 before the timing checks start.
        waitFor(() -> seek.getProgress() >= 6);
        // One step's small steps at a time: with the main thread held, each waiting task runs once.
        Fragment fragment = review.getSupportFragmentManager().findFragmentById(R.id.review_content);
        // The fragment's step executor, as MapScreensTest's steps returns it.
        ScheduledThreadPoolExecutor steps = steps(fragment);
        long done = steps.getCompletedTaskCount();
        // The sleep of 200 ms is longer than one 150 ms step and holds the main thread the whole
        // time; the completed count may grow by no more than 3 in that span.
        Thread.sleep(200);
        assertTrue(steps.getCompletedTaskCount() - done <= 3);
        review.findViewById(R.id.img_play_btn).performClick();
        // A step already handed to the main thread still lands.
        Thread.sleep(100);
        // Idling lands a step posted before the pause. After that, 600 ms, which is four steps at
        // 150 ms, must not move the progress.
        idle();
        int paused = seek.getProgress();
        Thread.sleep(600);
        idle();
        assertEquals(paused, seek.getProgress());
        // Stop puts the seek bar back to 0 at once, without idling.
        review.findViewById(R.id.img_stop_btn).performClick();
        assertEquals(0, seek.getProgress());

        // The map layer, picked as on the live map, and kept for next time.
        pickSecondLayer(review);
        // The chosen layer shows as the tile source's name and is stored under map_type.
        assertEquals("googleSatellite", map(review).getTileProvider().getTileSource().name());
        assertEquals("googleSatellite", PreferenceManager.getDefaultSharedPreferences(review).getString("map_type", ""));
        // Closing the review ends the steps' threads.
        review.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitFor(steps::isTerminated);
    }

    /**
     * The token is made stale and the stored password changed on the server, so the app's new
     * sign-in fails. The picker shows modify_failer, the total span hands back no list, and the
     * next request carries no data extra.
     */
    @Test
    public void aFailedJourneyListLeavesTheReviewEmpty() throws Exception {
        ReviewActivity review = openReview(5, 6);
        Intent request = next(review, true);
        // The session has gone stale and signing in again fails.
        OpenAPI.instance().setAccess_token("stale");
        synchronized (server) {
            // Changing the first account's password_md5 makes the app's stored credentials stop
            // matching.
            server.state().getJSONArray("accounts").getJSONObject(0).put("password_md5", "0");
        }
        PlayBackJourneyActivity picker = Robolectric.buildActivity(PlayBackJourneyActivity.class, request).setup().get();
        waitForToast(picker, R.string.modify_failer);
        // The totals bar then returns no list, and the next picker loads it again.
        picker.findViewById(R.id.total_span).performClick();
        returnTo(review, request, picker);
        review.findViewById(R.id.button_select_journey).performClick();
        // With no data extra, the next picker loads the list itself.
        assertFalse(next(review, true).hasExtra("data"));
    }

    /**
     * Days 10 and 11 have no snapshots, so the reply is empty. The review is destroyed first, 1500
     * ms of real time let the reply come, and idling runs whatever it posted.
     */
    @Test
    public void leavingBeforeTheSnapshotsArriveShowsNothing() throws Exception {
        ReviewActivity review = reviewWholeRange(10, 11);
        // Left before the empty reply comes: the closed screen shows no dialog.
        reviewController.pause().stop().destroy();
        Thread.sleep(1500);
        idle();
        // Either no AlertDialog was made, or the latest one isn't showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The empty range gives no groups, yet the total span still returns and the review shows the
     * no-data dialog. Switching the layer must then work with no car marker on the map.
     */
    @Test
    public void aRangeWithoutDataSaysSo() {
        ReviewActivity review = openReview(10, 11);
        Intent request = next(review, true);
        PlayBackJourneyActivity picker = picker(request);
        assertEquals(0, ((ExpandableListView) picker.findViewById(R.id.exandableListView)).getExpandableListAdapter().getGroupCount());
        picker.findViewById(R.id.total_span).performClick();
        returnTo(review, request, picker);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(review.getString(R.string.no_review_data), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The map layer is switched with no car on the map.
        pickSecondLayer(review);
        assertEquals("googleSatellite", map(review).getTileProvider().getTileSource().name());
    }
}
