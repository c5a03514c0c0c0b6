/*
 * Reports the type of the device's active network, with -1 for no connection.
 */
package com.solvavia.tracker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Helper {

    /**
     * -1 when there is no connected network, otherwise the type of the active one
     * (ConnectivityManager.TYPE_WIFI is 1, TYPE_MOBILE is 0).
     */
    public static int getConnectedType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting, not connected, also counts as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }
}
