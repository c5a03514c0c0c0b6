package com.solvavia.tracker.fcm;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solvavia.tracker.data.Constants;

public class MyFcmUtils {
    private static String curAlias;

    /**
     * A non-empty account subscribes to its topic; an empty one unsubscribes from the last topic
     * set here, or, when none was set in this process, from the stored user's topic.
     */
    public static void setAlias(String account) {
        Log.e("JPUSH", "JPUSH setAlias   " + account);
        if (!account.isEmpty()) {
            curAlias = account;
            FirebaseMessaging.getInstance().subscribeToTopic(account);
        } else {
            if (curAlias == null)
                curAlias = Constants.PUSH_ALIAS + PreferenceManager.getDefaultSharedPreferences(FirebaseApp.getInstance().getApplicationContext()).getInt("user_id", -1);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(curAlias);
            curAlias = null;
        }
    }
}
