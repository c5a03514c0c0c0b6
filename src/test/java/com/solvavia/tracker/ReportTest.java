/*
 * Exercises the Report tab and the report screens it starts. It covers trip reports by day and by
 * journey, alert reports by day and by alert, mile and gallon conversion, range and network
 * checks, and keeping the tab across a rotation. Each test signs in, picks days on the tab and
 * presses a report button. The started activity is then rebuilt from its intent with Robolectric.
 * Helpers shared with ReviewTest pick dates, fetch started intents, set the network, idle the
 * looper and read drawn marquee text. The local helpers wait for list rows and for looked-up
 * addresses, and the expected figures come from the server's stored history for the van.
 */
package com.solvavia.tracker;

import static com.solvavia.tracker.ReviewTest.VAN;
import static com.solvavia.tracker.ReviewTest.drawn;
import static com.solvavia.tracker.ReviewTest.next;
import static com.solvavia.tracker.ReviewTest.nextFrame;
import static com.solvavia.tracker.ReviewTest.noneStarted;
import static com.solvavia.tracker.ReviewTest.pick;
import static com.solvavia.tracker.ReviewTest.setNetwork;
import static com.solvavia.tracker.ReviewTest.storedAddress;
import static com.solvavia.tracker.ReviewTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.solvavia.tracker.data.DataCacheManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Trip and alert reports from the Report tab, on the stand-in's history of
 * 2026-12-01..07 (UTC, the JVM's zone here).
 */
@Config(qualifiers = "w360dp-h1200dp")
public class ReportTest extends AppTestBase {

    /** The Report tab's choice of the first device (the van) over the given days of December 2026. */
    private static View reportTab(MainActivity main, int fromDay, int toDay) {
        // Both days go through the same picker, so passing fromDay after toDay gives the reversed
        // range one test checks.
        View tab = tab(main, R.id.tab_report, MainTabReport.class);
        pick(tab.findViewById(R.id.span_start_date), fromDay, -1, 0);
        pick(tab.findViewById(R.id.span_end_date), toDay, -1, 0);
        return tab;
    }

    /** Opens the report screen the button starts, with its rows laid out. */
    private static <T extends Activity> T open(Activity caller, View button, Class<T> type) {
        // The button is null when a row click has already started the screen, as openRow does.
        if (button != null)
            button.performClick();
        // Robolectric does not launch the started intent, so it is replayed into a freshly built
        // activity.
        T screen = Robolectric.buildActivity(type, next(caller, false)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // Reports load asynchronously. Waiting for a first row and then a frame leaves the rows
        // laid out, which row needs because it reads children, not the adapter.
        waitFor(() -> list.getAdapter().getCount() > 0);
        nextFrame();
        return screen;
    }

    private static View row(Activity screen, int position) {
        // A child index matches the adapter position only while the list sits at the top. The
        // class's tall screen qualifier keeps every row the tests read laid out.
        return ((ListView) screen.findViewById(R.id.listView)).getChildAt(position);
    }

    private static Activity openRow(Activity screen, int position, Class<? extends Activity> type) {
        ListView list = screen.findViewById(R.id.listView);
        // The click starts the next screen, and open then builds it from the started intent.
        list.performItemClick(row(screen, position), position, 0);
        return open(screen, null, type);
    }

    /** Waits until the row's MarqueeTextView shows the address. */
    private static void waitForAddress(View row, int id, String prefix) {
        // drawn throws checked exceptions, which the condition lambda can't pass on, so they are
        // rethrown unchecked and fail the wait.
        waitFor(() -> {
            try {
                return drawn(row, id).startsWith(prefix);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void tripReportListsTheDaysAndTheirJourneys() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        View tab = reportTab(main, 3, 4);
        assertEquals("03 / 12 / 2026", text(tab, R.id.text_start_date));
        JourneyItemActivity days = open(main, tab.findViewById(R.id.button_trip_report), JourneyItemActivity.class);
        // The two picked days both have journeys, giving two day rows.
        assertEquals(2, ((ListView) days.findViewById(R.id.listView)).getAdapter().getCount());
        View day = row(days, 0);
        assertEquals("03/12/2026", text(day, R.id.trip_date));
        assertEquals("Total mileage: 30.813km", text(day, R.id.tx_mileage));
        assertEquals("Driving time: 00:47:00", text(day, R.id.tx_driving));
        assertEquals("Idle time: 00:21:00", text(day, R.id.tx_idle));
        assertEquals("Parking time: 00:26:00", text(day, R.id.tx_parking));
        assertEquals("Max speed: 56.600km/h", text(day, R.id.tx_max_speed));

        Activity journeys = openRow(days, 0, JourneyDetailActivity.class);
        assertEquals("03/12/2026", text(journeys, R.id.trip_reports_details_bar_center_id));
        View journey = row(journeys, 0);
        // Duration is end minus start, 03:13:00 − 03:00:00 = 00:13:00, and the seven idle minutes
        // fall inside it.
        assertEquals("03:00:00", text(journey, R.id.text_start_Time));
        assertEquals("03:13:00", text(journey, R.id.text_end_time));
        assertEquals("00:13:00", text(journey, R.id.text_duration));
        assertEquals("00:07:00", text(journey, R.id.text_idling));
        assertEquals("0.803 L", text(journey, R.id.text_minFuel));
        assertEquals("0.964", text(journey, R.id.text_MaxFuel));
        assertEquals("49.900km/h", text(journey, R.id.text_maxSpee));
        assertEquals("8.034km", text(journey, R.id.text_Odometer));
        // The empty addresses are looked up and put back on the stand-in's start and end snapshots.
        waitForAddress(journey, R.id.text_start_address, "Peenya");
        waitForAddress(journey, R.id.text_end_address, "Majestic");
        // storedAddress reads what is saved for the van's entries 1072 and 1079. Waiting on both
        // shows the looked-up names were saved, not only drawn.
        waitFor(() -> {
            try {
                return storedAddress(this, VAN, 1072).startsWith("Peenya") && storedAddress(this, VAN, 1079).startsWith("Majestic");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void theReviewAndReportTabsStayWhenTheScreenTurns() {
        // Only the account is stored here; the controller starts the screen itself so that
        // recreate can rebuild it.
        storeAccount("alice", "alice123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The device cache fills asynchronously, so the spinners are checked only once it has
        // entries.
        waitFor(() -> DataCacheManager.instance().size() > 0);
        // Turning the screen rebuilds the main screen on the tab shown.
        for (int tabId : new int[]{R.id.tab_review, R.id.tab_report}) {
            controller.get().findViewById(tabId).performClick();
            // recreate destroys and rebuilds the activity as a configuration change does. The
            // rebuilt screen must show the clicked tab with its spinner refilled to three entries.
            controller.recreate();
            View tab = tab(controller.get(), tabId, tabId == R.id.tab_review ? MainTabReview.class : MainTabReport.class);
            assertEquals(3, ((Spinner) tab.findViewById(R.id.device_spinner)).getAdapter().getCount());
        }
    }

    @Test
    public void tripReportWithoutJourneysSaysSo() {
        MainActivity main = startMain("alice", "alice123");
        // open is not used here, because it waits for a first row that never comes for days
        // without journeys.
        reportTab(main, 10, 11).findViewById(R.id.button_trip_report).performClick();
        JourneyItemActivity days = Robolectric.buildActivity(JourneyItemActivity.class, next(main, false)).setup().get();
        waitForToast(days, R.string.no_date);
        assertEquals(0, ((ListView) days.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void alertReportCountsEachDayAndListsItsAlerts() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        ReviewTest.homeAddressesLooked(main);
        AlertsItemActivity days = open(main, reportTab(main, 3, 4).findViewById(R.id.button_alert_report), AlertsItemActivity.class);
        assertEquals(2, ((ListView) days.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("03/12/2026", text(row(days, 0), R.id.text_alerts_date));
        // The first day holds a single alert.
        assertEquals("1 times", text(row(days, 0), R.id.text_alert_items));

        Activity alerts = openRow(days, 0, AlertsDetailActivity.class);
        View alert = row(alerts, 0);
        assertEquals("07:11:00", text(alert, R.id.text_alert_time));
        assertEquals("Vibration", text(alert, R.id.text_alert));
        assertEquals("0.000km/h", text(alert, R.id.text_speed));
        // The empty address is looked up and put back on the stand-in's snapshot.
        waitForAddress(alert, R.id.text_alert_address, "Koramangala");
        waitFor(() -> {
            try {
                // As in the trip report, the looked-up name must also be saved on the van's entry
                // 1087.
                return storedAddress(this, VAN, 1087).startsWith("Koramangala");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void alertReportDaysFollowTheCalendarOverAClockChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The day the clocks go back has 25 hours. Stepping rows by a fixed 86400000 ms from its
        // midnight would land at 23:00 the same day and repeat its date, so four distinct dates
        // show the days follow the calendar.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));   // clocks go back on 25 Oct 2026
        try {
            startMain("alice", "alice123");
            // The format is made after setDefault, so both bounds parse as local London times.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Intent intent = new Intent(context, AlertsItemActivity.class).putExtra("imei", VAN)
                    .putExtra("start_date", format.parse("24/10/2026 00:00:00").getTime())
                    .putExtra("end_date", format.parse("27/10/2026 23:59:59").getTime());
            // The intent carries the imei and millisecond bounds by hand, the same extras the
            // Report tab's buttons send.
            AlertsItemActivity days = Robolectric.buildActivity(AlertsItemActivity.class, intent).setup().get();
            ListView list = days.findViewById(R.id.listView);
            waitFor(() -> list.getAdapter().getCount() > 0);
            nextFrame();
            StringBuilder dates = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++)
                dates.append(text(row(days, i), R.id.text_alerts_date)).append(' ');
            assertEquals("24/10/2026 25/10/2026 26/10/2026 27/10/2026 ", dates.toString());
        } finally {
            // Restoring the zone keeps later tests on the zone their expected figures assume.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void milesAndGallonsFollowTheAccountsUnits() throws Exception {
        // The server's state is changed under its lock, since the server reads it while serving.
        synchronized (server) {
            JSONArray accounts = server.state().getJSONArray("accounts");
            JSONObject configs = accounts.getJSONObject(0).getJSONObject("configs");
            // Confirms that account 0 is the one signed in below, so the units land on the right
            // account.
            assertEquals("alice", accounts.getJSONObject(0).getString("name"));
            configs.put("measure_unit", "mile").put("fuel_unit", "1");
        }
        MainActivity main = startMain("alice", "alice123");
        // The Settings tab, when shown, reads the units from the account.
        tab(main, R.id.tab_setting, MainTabSetting.class);
        // Both preference flags must be set before a report is opened, or it would still show km
        // and litres.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getBoolean("galionLitre", false)
                && PreferenceManager.getDefaultSharedPreferences(main).getBoolean("mMileORKm", false));
        View tab = reportTab(main, 3, 4);
        JourneyItemActivity days = open(main, tab.findViewById(R.id.button_trip_report), JourneyItemActivity.class);
        // These are the km figures divided by 1.609344: 30.813 → 19.146 mile and 56.6 → 35.170
        // mile/h.
        assertEquals("Total mileage: 19.146mile", text(row(days, 0), R.id.tx_mileage));
        assertEquals("Max speed: 35.170mile/h", text(row(days, 0), R.id.tx_max_speed));
        View journey = row(openRow(days, 0, JourneyDetailActivity.class), 0);
        // Likewise 0.803 L ÷ about 4.546 ≈ 0.177 gal, 49.9 → 31.006 mile/h and 8.034 → 4.992 mile.
        assertEquals("0.177 gal", text(journey, R.id.text_minFuel));
        assertEquals("31.006mile/h", text(journey, R.id.text_maxSpee));
        assertEquals("4.992mile", text(journey, R.id.text_Odometer));

        AlertsItemActivity alertDays = open(main, tab.findViewById(R.id.button_alert_report), AlertsItemActivity.class);
        // The second day's first alert; 63.380 mile/h is about 102 km/h.
        View alert = row(openRow(alertDays, 1, AlertsDetailActivity.class), 0);
        assertEquals("Overspeed", text(alert, R.id.text_alert));
        assertEquals("63.380mile/h", text(alert, R.id.text_speed));
    }

    @Test
    public void reportButtonsCheckTheRangeAndTheNetwork() {
        MainActivity main = startMain("alice", "alice123");
        View tab = reportTab(main, 4, 3);
        for (int button : new int[]{R.id.button_trip_report, R.id.button_alert_report}) {
            ShadowToast.reset();
            tab.findViewById(button).performClick();
            // Resetting before each click means the check sees only that click's toast.
            assertEquals(main.getString(R.string.str_alert_start_date_must_less_than_end_date), ShadowToast.getTextOfLatestToast());
        }
        // One day: the end is taken to 23:59:59 of the start's day.
        pick(tab.findViewById(R.id.span_end_date), 4, -1, 0);
        // With setNetwork(-1) both buttons refuse with net_not_connected.
        setNetwork(-1);
        for (int button : new int[]{R.id.button_trip_report, R.id.button_alert_report}) {
            ShadowToast.reset();
            tab.findViewById(button).performClick();
            assertEquals(main.getString(R.string.net_not_connected), ShadowToast.getTextOfLatestToast());
        }
        // Neither refused press started a screen.
        noneStarted(main);
        // Mobile data is enough for a report; the search icon picks the device.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        tab.findViewById(R.id.img_report_search).performClick();
        // Searching "Family" selects the car, whose imei the started intent then carries.
        ReviewTest.search(main, "Family");
        tab.findViewById(R.id.button_alert_report).performClick();
        Intent started = next(main, false);
        assertEquals(AlertsItemActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("860000000000029", started.getStringExtra("imei"));
        // The bounds differ by 1796428799000 − 1796342400000 = 86399000 ms, one day less one
        // second.
        assertEquals(1796342400000L, started.getLongExtra("start_date", 0));   // 2026-12-04 00:00:00
        assertEquals(1796428799000L, started.getLongExtra("end_date", 0));     // 2026-12-04 23:59:59
        // A preset fills both dates: "Yesterday".
        ((Spinner) tab.findViewById(R.id.date_spinner)).setSelection(1);
        // Idling lets the spinner's selection listener fill both date fields.
        ReviewTest.idle();
        // The expected text is now minus 86400000 ms in the default zone, formatted like the tab's
        // fields.
        String yesterday = new SimpleDateFormat("dd / MM / yyyy").format(new Date(System.currentTimeMillis() - 86400000));
        assertEquals(yesterday, text(tab, R.id.text_start_date));
        assertEquals(yesterday, text(tab, R.id.text_end_date));
    }

    @Test
    public void reportButtonsWithoutADeviceAskForOne() throws Exception {
        // The helper signs in to an account that has no devices.
        MainActivity main = ReviewTest.startWithoutDevices(this);
        View tab = reportTab(main, 2, 3);
        for (int button : new int[]{R.id.button_trip_report, R.id.button_alert_report}) {
            tab.findViewById(button).performClick();
            // getLatestDialog returns the one this click showed. It is dismissed each round so the
            // next check can't pass on a dialog left open.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.select_one_device), shadowOf(dialog).getMessage().toString());
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
        // Asking for a device never starts a report screen.
        noneStarted(main);
    }
}
