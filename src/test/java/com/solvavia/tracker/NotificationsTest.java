/*
 * Drives the app's alert notifications end to end under Robolectric. Alerts reported to the test
 * server are pulled when the main screen starts, and a pushed FCM message is stored and posted as
 * a system notification. The per-device list and the per-alert detail list then mark read, delete
 * and clear those alerts. Most tests begin with restartWithAlerts, which leaves three unread
 * alerts over two devices, and then check the Settings badge, list rows and started intents. The
 * private helpers force list layout and read badges and drawn text so assertions see what the
 * screen shows, while NotificationDataHelper queries confirm what was stored.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.readystatesoftware.viewbadger.BadgeView;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.fcm.MyFirebaseMessagingService;
import com.solvavia.tracker.fcm.NotificationClickReceiver;
import com.solvavia.tracker.map.ReverseGeocoding;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

public class NotificationsTest extends AppTestBase {
    /**
     * The two imeis the server reports for; they reappear in list rows, intents and stored rows.
     */
    private static final String VAN = "860000000000011";
    private static final String CAR = "860000000000029";

    /** The text of the badge over the view, or null when none shows. */
    static String badgeOf(View target) {
        // The badge is a sibling of the target, so the search runs over the parent's children. The
        // first visible BadgeView wins, and a hidden one counts as no badge. The cast assumes the
        // target sits in a ViewGroup.
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE)
                return ((TextView) child).getText().toString();
        }
        return null;
    }

    /**
     * Alice has signed in before; her van raises SOS then power-lost alerts and her car an SOS
     * while the app is closed. At the app's next start the home tab pulls them, and on the
     * Settings tab the badge over the notification list counts the three unread.
     */
    private MainActivity restartWithAlerts() throws Exception {
        // Signs in first so the main screen rebuilt below starts with an account and pulls its
        // alerts.
        startMain("alice", "alice123");
        server.report(VAN, 13.0285, 77.5197, 95, 1, 0x10);
        // The pause gives the second van report a later time than the first, which the detail
        // list's newest-first order relies on.
        Thread.sleep(5);
        server.report(VAN, 13.0285, 77.5197, 0, 1, 0x4);
        server.report(CAR, 12.9767, 77.5713, 40, 1, 0x10);
        // A fresh MainActivity acts as the next app start; building it is what triggers the pull
        // of the three reports.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_setting).performClick();
        View span = main.findViewById(R.id.span_notification_list);
        // The pull finishes asynchronously, so the badge is awaited rather than read at once.
        waitFor(() -> "3".equals(badgeOf(span)));
        return main;
    }

    /** Presses OK on the dialog showing; the dialog hands the press on through the main looper. */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the handling the OK press posted, so the list is cleared
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a MarqueeTextView draws itself (its TextView text stays empty). */
    private static String shown(View view) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "text"), "content");
    }

    /** The position of the device's row (the list follows the cache's imei order). */
    private static int rowOf(ListView list, String name) {
        // Each step lays the list out again through row. Names compare exactly, and -1 means no
        // row carries the name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) row(list, i).findViewById(R.id.text_view_vehicle_name1)).getText().toString().equals(name))
                return i;
        }
        return -1;
    }

    private static View row(ListView list, int position) {
        // Robolectric creates list children only after measure and layout. An exact 1080 by 1920
        // size lays out every row these tests use, so with the list at the top a child index
        // equals the adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void pulledAlertsShowOnTheSettingsBadge() throws Exception {
        restartWithAlerts();
        // The pulled alerts are stored as well as counted, and query(101) returns all three.
        assertEquals(3, new NotificationDataHelper(context).query(101).size());
    }

    @Test
    public void pushedAlertIsStoredShownAndOpensItsMessage() throws Exception {
        startMain("alice", "alice123");
        // The same time goes into the message and into the later query that finds the stored row.
        long date = System.currentTimeMillis();
        // onMessageReceived is called directly on the built service, so no FCM delivery is
        // involved.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(date, "30.5"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title comes from the message's "name" field and the text from its "alert" field.
        assertEquals("Delivery Van", shadowOf(notification).getContentTitle().toString());
        assertEquals("SOS", shadowOf(notification).getContentText().toString());

        // The tap broadcasts the PendingIntent to NotificationClickReceiver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationClickReceiver.class.getName(), tap.getComponent().getClassName());
        // Sending the intent runs the receiver, which starts MessagesActivity; its handling is
        // asynchronous, hence the wait.
        notification.contentIntent.send();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(VAN, open.getStringExtra("imei"));
        // The "pid" string "5001" arrives as a long extra, while "id" is the stored row's id.
        assertEquals(5001L, open.getLongExtra("pid", 0));
        // The query by imei, code 16 (the message's alert_code) and the same time finds the row
        // whose id the intent must carry.
        int id = new NotificationDataHelper(context).query(VAN, 16, date).get(0).getId();
        assertEquals(id, open.getIntExtra("id", -1));

        // A message with a number missing is dropped: nothing stored, nothing shown.
        service.onMessageReceived(message(date + 1000, null));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Still one stored row: only the first push was kept.
        assertEquals(1, new NotificationDataHelper(context).query(101).size());
    }

    @Test
    public void listShowsOneRowPerDeviceMarksReadDeletesAndClears() throws Exception {
        MainActivity main = restartWithAlerts();
        View span = main.findViewById(R.id.span_notification_list);
        span.performClick();
        PushListActivity activity = Robolectric.buildActivity(PushListActivity.class, nextStarted(main)).setup().get();
        ListView list = activity.findViewById(R.id.push_list_view);
        // Three alerts collapse to two rows, one per device.
        assertEquals(2, list.getAdapter().getCount());
        int vanRow = rowOf(list, "Delivery Van");
        View van = row(list, vanRow);
        // The van row shows its latest alert, the power-lost one reported after the SOS;
        // startsWith allows more text after the alert name.
        assertTrue(((TextView) van.findViewById(R.id.text_view_vehicle_alert)).getText().toString().startsWith(context.getString(R.string.alert_power_lost)));
        // The row badge counts the van's two unread alerts.
        assertEquals("2", badgeOf(van.findViewById(R.id.push_list_item)));

        // A row opens the device's notifications.
        list.performItemClick(van, vanRow, vanRow);
        Intent detail = nextStarted(activity);
        assertEquals(PushDetailListActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(VAN, detail.getStringExtra("imei"));

        // Swipe: mark the van's read, delete the car's.
        van.findViewById(R.id.tv_swipe_read).performClick();
        // Marking read hides the van row's badge and takes its two alerts off the Settings badge:
        // 3 − 2 = 1.
        assertNull(badgeOf(row(list, vanRow).findViewById(R.id.push_list_item)));
        assertEquals("1", badgeOf(span));
        // With only two rows, 1 − vanRow is the car's row. Deleting it removes the last unread
        // alert, so the Settings badge disappears.
        row(list, 1 - vanRow).findViewById(R.id.tv_swipe_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(badgeOf(span));

        // The bin clears the account's notifications.
        activity.findViewById(R.id.push_list_bar_garbage).performClick();
        // The bin asks for confirmation before clearing.
        confirm();
        // The count is read from the same list, so the adapter must be updated in place.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void deviceListShowsNewestFirstMarksReadDeletesOpensAndClears() throws Exception {
        MainActivity main = restartWithAlerts();
        main.findViewById(R.id.span_notification_list).performClick();
        PushListActivity pushList = Robolectric.buildActivity(PushListActivity.class, nextStarted(main)).setup().get();
        ListView devices = pushList.findViewById(R.id.push_list_view);
        int vanRow = rowOf(devices, "Delivery Van");
        // Opening the van's row starts a detail list for that device alone.
        devices.performItemClick(row(devices, vanRow), vanRow, vanRow);
        ActivityController<PushDetailListActivity> controller = Robolectric.buildActivity(PushDetailListActivity.class, nextStarted(pushList)).setup();
        PushDetailListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.push_list_view);
        // Only the van's two alerts show, newest first.
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals(context.getString(R.string.alert_power_lost), ((TextView) newest.findViewById(R.id.text_view_vehicle_alert)).getText().toString());
        assertTrue(((TextView) row(list, 1).findViewById(R.id.text_view_vehicle_alert)).getText().toString().startsWith(context.getString(R.string.alert_sos)));
        // getCreatedFromResId tells which mipmap the status drawable came from: ic_unread before
        // marking.
        assertEquals(R.mipmap.ic_unread, shadowOf(((ImageView) newest.findViewById(R.id.img_read_status)).getDrawable()).getCreatedFromResId());
        // The address of the alert's place is looked up (lookups are merged per device), and the
        // rows show it from then on.
        waitFor(() -> ReverseGeocoding.cache().containsKey("13.0285,77.5197"));
        // Pausing and resuming makes the screen bind its rows again, and they now find the cached
        // address.
        controller.pause().resume();
        assertEquals("Peenya Industrial Area, Bengaluru, Karnataka, India", shown(row(list, 0).findViewById(R.id.text_push_alert_addr)));

        // Swipe: mark the newest read, delete the other.
        newest.findViewById(R.id.tv_swipe_read).performClick();
        // After the swipe the newest row's icon turns to ic_readed.
        assertEquals(R.mipmap.ic_readed, shadowOf(((ImageView) row(list, 0).findViewById(R.id.img_read_status)).getDrawable()).getCreatedFromResId());
        // Row 1 is the older SOS alert.
        row(list, 1).findViewById(R.id.tv_swipe_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // A row opens the alert on the map.
        list.performItemClick(row(list, 0), 0, 0);
        Intent open = nextStarted(activity);
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(VAN, open.getStringExtra("imei"));

        // The bin clears the device's notifications; the car's stay.
        activity.findViewById(R.id.push_list_bar_garbage).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        // The device's list is empty, but one stored alert remains: the car's.
        assertEquals(1, new NotificationDataHelper(context).query(101).size());
    }

    /**
     * Every field is a string, as FCM data requires. A null speed leaves that key out, which is
     * the case the test expects to be dropped.
     */
    private static RemoteMessage message(long date, String speed) {
        Map<String, String> data = new HashMap<>();
        data.put("imei", VAN);
        data.put("name", "Delivery Van");
        data.put("pid", "5001");
        data.put("date", String.valueOf(date));
        data.put("alert", "SOS");
        data.put("lat", "13.0285");
        data.put("lng", "77.5197");
        data.put("alert_code", "16");
        if (speed != null)
            data.put("speed", speed);
        data.put("mileage", "12626324");
        return new RemoteMessage.Builder("TFT101@fcm.googleapis.com").setData(data).build();
    }
}
