/*
 * Turns each incoming push data payload about a tracker alert into a stored TrackerNotification
 * and a system notification. The payload strings are parsed into the record and saved through
 * NotificationDataHelper. They are then copied unchanged as extras onto a broadcast Intent aimed
 * at NotificationClickReceiver, which runs when the notification is tapped. A static counter gives
 * each notification its own id and PendingIntent request code. A message is dropped when no user
 * id is stored or when any numeric field fails to parse; notification payloads are only logged.
 */
package com.solvavia.tracker.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvavia.tracker.R;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;

import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Shared by all service instances in one process and never persisted, so numbering restarts at
     * 0 after the process is recreated.
     */
    private static int notificationId = 0;

    public MyFirebaseMessagingService() {

    }

    @Override
    public  void onSendError(@NonNull String s, @NonNull Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
    }

    /**
     * Only logs; nothing is resent or resynced here.
     */
    @Override
    public void onDeletedMessages() {
        Log.e("FCM", "onDeletedMessages need to send token to server");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FCM", "From: " + remoteMessage.getFrom());
        // A message with no data entries skips straight to the notification-payload log below.
        if (remoteMessage.getData().size() > 0) {
            Log.e("FCM", "Message data payload: " + remoteMessage.getData());
            Map<String, String> mapMsg = remoteMessage.getData();
            String imei = mapMsg.get("imei");
            String name = mapMsg.get("name");
            String pid = mapMsg.get("pid");
            String date = mapMsg.get("date");
            String alert = mapMsg.get("alert");
            String lat = mapMsg.get("lat");
            String lng = mapMsg.get("lng");
            String alert_code = mapMsg.get("alert_code");
            String speed = mapMsg.get("speed");
            String mileage = mapMsg.get("mileage");

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            NotificationDataHelper helper = new NotificationDataHelper(getApplicationContext());

            // With no logged-in user (a missing or non-positive id), the alert is neither stored
            // nor shown.
            int user_id = pref.getInt("user_id", 0);
            if (user_id <= 0)
                return;

            TrackerNotification info = new TrackerNotification();

            info.setUser_id(user_id);
            info.setImei(imei);
            info.setName(name);
            // Long.valueOf on a null string throws NumberFormatException, while Double.valueOf and
            // Float.valueOf throw NullPointerException, so catching both rejects missing fields as
            // well as malformed ones. The date is read as milliseconds since the epoch.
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
                Log.e("FCM", "invalid message data payload", e);
                return;
            }

            // Stored before the notification is shown, so the record exists even if the user never
            // taps it.
            helper.updateNotification(info);

            // Extras stay as the raw payload strings; the receiver parses them again itself.
            Intent intent = new Intent(getApplicationContext(), NotificationClickReceiver.class);
            intent.putExtra("imei", imei);
            intent.putExtra("name", name);
            intent.putExtra("pid", pid);
            intent.putExtra("date", date);
            intent.putExtra("alert", alert);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("alert_code", alert_code);
            intent.putExtra("speed", speed);
            intent.putExtra("mileage", mileage);

            intent.setAction("com.solvavia.tracker.widget.action");

            // Lets the broadcast reach the receiver even while the package is in the stopped
            // state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            // Intents that differ only in extras compare equal, so a distinct request code per
            // notification keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier
            // notification.
            PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_icon)
                    .setContentTitle(name)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                    .setContentText(alert)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) (getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
            // Uses the same id as the request code; posting with an id already on screen replaces
            // that notification.
            notificationManager.notify(notificationId, notificationBuilder.build());

            // Advanced only after a notification is posted, so rejected messages use up no id.
            notificationId++;
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e("FCM", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
