/* Stand-in for the outside SDK class com.ss.android.common.lib.MobClickCombiner (page-visit statistics facade); only the members this project calls. */
package com.ss.android.common.lib;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the context, channel and version in static fields; onResume and onPause only write a debug
 * log line.
 */
public final class MobClickCombiner {
    private static final String TAG = "MobClickCombiner";
    private static volatile Context sContext;
    private static volatile String sChannel;
    private static volatile String sVersionName;
    private static volatile int sVersionCode;

    private MobClickCombiner() {
    }

    public static void init(Context context) {
        sContext = context;
    }

    public static void setAgentChannel(String channel) {
        sChannel = channel;
    }

    public static void setVersionInfo(String versionName, int versionCode) {
        sVersionName = versionName;
        sVersionCode = versionCode;
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context + " channel=" + sChannel + " version=" + sVersionName + "/" + sVersionCode);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context);
    }
}
