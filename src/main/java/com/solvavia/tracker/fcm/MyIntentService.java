/*
 * Handles an intent whose string extras carry tracker-alert fields, on the IntentService worker
 * thread. It parses the fields and stores them as a TrackerNotification, looks the stored record
 * up again, and opens MessagesActivity for that device. The parsing and early exits match those in
 * NotificationClickReceiver.
 */
package com.solvavia.tracker.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solvavia.tracker.MessagesActivity;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;

import java.util.Date;
import java.util.List;

public class MyIntentService extends IntentService {
    public MyIntentService(){
        super("MyIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("FCM", "MyIntentService onHandleIntent");
        // With no extras there is nothing to store or show.
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        String imei = bundle.getString("imei");
        String name = bundle.getString("name");
        String pid = bundle.getString("pid");
        String date = bundle.getString("date");
        String alert = bundle.getString("alert");
        String lat = bundle.getString("lat");
        String lng = bundle.getString("lng");
        String alert_code = bundle.getString("alert_code");
        String speed = bundle.getString("speed");
        String mileage = bundle.getString("mileage");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        NotificationDataHelper helper = new NotificationDataHelper(getApplicationContext());

        int user_id = pref.getInt("user_id", 0);
        // Without a logged-in user the intent is ignored and no activity is opened.
        if (user_id <= 0)
            return;

        TrackerNotification info = new TrackerNotification();

        info.setUser_id(user_id);
        info.setImei(imei);
        info.setName(name);
        // Any missing or malformed numeric extra aborts before anything is stored or launched.
        try {
            info.setPid(Long.valueOf(pid));
            info.setLat(Double.valueOf(lat));
            info.setLng(Double.valueOf(lng));
            info.setAlert(alert);
            info.setAlert_code(Long.valueOf(alert_code));
            info.setSpeed(Float.valueOf(speed));
            info.setMileage(Long.valueOf(mileage));
            info.setDate(new Date(Long.valueOf(date)));
        } catch (NumberFormatException | NullPointerException e) {
            Log.e("FCM", "invalid notification extras", e);
            return;
        }

        helper.updateNotification(info);

        Intent messageIntent = new Intent(getApplicationContext(), MessagesActivity.class);

        // Parsing alert_code and date again cannot throw here, because the same values passed the
        // block above. The lookup by device, alert code and timestamp finds the row just saved so
        // that its id can be handed over; an empty result simply leaves out "id".
        List<TrackerNotification> notificationList = helper.query(imei, Long.valueOf(alert_code), Long.valueOf(date));
        if (notificationList.size() > 0)
            messageIntent.putExtra("id", notificationList.get(0).getId());

        messageIntent.putExtra("imei", imei);
        // pid is sent as a long, not as the string received.
        messageIntent.putExtra("pid", Long.valueOf(pid));

        // Needed to start an activity from a service context, which has no task of its own.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getApplicationContext().startActivity(messageIntent);
    }
}
