/* Stand-in for the outside SDK class com.ss.android.common.util.TLog (tagged logging to android.util.Log); only the members this project calls. */
package com.ss.android.common.util;

import android.util.Log;

public final class TLog {
    private static final String TAG = "TLog";

    private TLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
