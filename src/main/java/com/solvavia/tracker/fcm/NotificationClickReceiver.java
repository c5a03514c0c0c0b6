/*
 * Receives the broadcast fired when a tracker-alert notification is tapped, stores the alert again
 * from the intent's string extras, and opens MessagesActivity on the matching stored record. The
 * static helpers query ActivityManager and PackageManager. checkAppIsRunning combines a task check
 * on each base activity's package with a running-service check on the package uid, and it reports
 * the app as running when either check finds a match.
 */
package com.solvavia.tracker.fcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solvavia.tracker.MessagesActivity;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;

import java.util.Date;
import java.util.List;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // A broadcast without extras is ignored, so no activity opens.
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

        Log.e("FCM", "userClick:我被点击啦！！！ " + imei);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationDataHelper helper = new NotificationDataHelper(context);
        int user_id = pref.getInt("user_id", 0);
        // With no stored user id, the tap does nothing beyond the log.
        if (user_id <= 0)
            return;

        TrackerNotification info = new TrackerNotification();

        info.setUser_id(user_id);
        info.setImei(imei);
        info.setName(name);
        // Same parse rules as the messaging service: a missing or malformed field throws
        // NumberFormatException or NullPointerException, and the tap is abandoned.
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

        // Saved before the lookup below so that the lookup can find this alert's row.
        helper.updateNotification(info);

        Intent messageIntent = new Intent(context, MessagesActivity.class);

        // Matches on device, alert code and timestamp. When several rows match, the first one
        // returned supplies the id; when none match, the extra is left out.
        List<TrackerNotification> notificationList = helper.query(imei, Long.valueOf(alert_code), Long.valueOf(date));
        if (notificationList.size() > 0)
            messageIntent.putExtra("id", notificationList.get(0).getId());

        messageIntent.putExtra("imei", imei);
        messageIntent.putExtra("pid", Long.valueOf(pid));

        // A receiver's context is not an activity, so the new-task flag is needed to launch one.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(messageIntent);
    }

    /**
     * @return whether a running task has its base activity in the given package
     */
    public static boolean isAppRunning(Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Examines at most 100 tasks; a match on any task's base activity package counts as
        // running.
        final List<RunningTaskInfo> tasks = activityManager.getRunningTasks(100);

        if (tasks.size() <= 0) {
            return false;
        }

        for (final RunningTaskInfo task : tasks) {
            if (task.baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isProcessRunning(Context context, int uid) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 200 running services and returns true on the first one whose uid equals
        // the given uid.
        List<RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(200);

        if (runningServiceInfos.size() > 0) {

            for (RunningServiceInfo appProcess : runningServiceInfos) {

                if (uid == appProcess.uid) {
                    return true;
                }
            }
        }

        return false;
    }

    public static int getPackageUid(Context context, String packageName) {

        try {

            // Any lookup failure, such as an unknown package, is swallowed and reported as -1.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            if (applicationInfo != null) {

                return applicationInfo.uid;
            }

        } catch (Exception e) {
        }

        return -1;
    }

    public boolean checkAppIsRunning(Context context) {
        boolean isAppRunning = isAppRunning(context, context.getPackageName());
        int packageUid = getPackageUid(context, context.getPackageName());
        boolean isProcessRunning = isProcessRunning(context, packageUid);
        // Returns false only when both checks fail; either a task or a service is enough to count
        // as running.
        if (!isAppRunning && !isProcessRunning) {
            return false;
        }
        Log.e("FCM", "APP IS RUNNING");
        return true;
    }
}
