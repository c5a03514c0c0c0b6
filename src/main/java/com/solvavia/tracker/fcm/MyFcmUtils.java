package com.solvavia.tracker.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class MyFcmUtils {
    private static String curAlias;

    /**
     * A non-empty account subscribes to its topic; an empty one unsubscribes from the last topic
     * set here.
     */
    public static void setAlias(String account) {
        Log.e("JPUSH", "JPUSH setAlias   " + account);
        if (!account.isEmpty()) {
            curAlias = account;
            FirebaseMessaging.getInstance().subscribeToTopic(account);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(curAlias);
            curAlias = null;
        }
    }
}
