// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), which is not served by any
// reachable registry. It only has the members the app calls, and they do nothing.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {

    public static void initNativeCrashReport(Context context, String tombstonesDir) {
    }

    public static void setDebugEnable(boolean enable) {
    }
}
