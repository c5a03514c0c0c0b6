// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), which is not served by any
// reachable registry. It only has the members the app calls, and they do nothing.
package com.tencent.stat;

import android.content.Context;

public class StatService {

    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
    }

    public static void reportException(Context context, Throwable throwable) {
    }
}
