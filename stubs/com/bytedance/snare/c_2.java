/* Stand-in for the outside SDK class com.bytedance.snare.c_2 (early crash reporter entry: installs the uncaught-exception dispatcher; uploads nothing); only the members this project calls. */
package com.bytedance.snare;

import android.content.Context;
import android.util.Log;

import com.bytedance.snare.java.CrashCatchDispatcher;

public class c_2 {
    private static final String TAG = "snare";
    private static final c_2 sConfig = new c_2();

    /** Installs the uncaught-exception dispatcher. */
    public static void a(Context context) {
        CrashCatchDispatcher.getInstance().install();
    }

    /** The common-params provider; nothing is uploaded, so it is not asked. */
    public static void a(Context context, a_2 params) {
    }

    /** The shared config holding the upload URLs. */
    public static c_2 a() {
        return sConfig;
    }

    /** Starts the reporter; nothing is uploaded by this stand-in. */
    public static void b() {
        Log.d(TAG, "started");
    }

    /** Sets the exception upload URL (not used: nothing is uploaded). */
    public void a(String url) {
    }

    /** Sets the crash upload URL (not used: nothing is uploaded). */
    public void b(String url) {
    }
}
