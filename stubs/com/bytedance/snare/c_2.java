/* Stand-in for the outside SDK class com.bytedance.snare.c_2 (early crash reporter entry: records context, params and URLs); only the members this project calls. */
package com.bytedance.snare;

import android.content.Context;
import android.util.Log;

import com.bytedance.snare.java.CrashCatchDispatcher;

public class c_2 {
    private static final String TAG = "snare";
    private static final c_2 sConfig = new c_2();

    private static volatile Context sContext;
    private static volatile a_2 sParams;
    private static volatile boolean sStarted;

    private volatile String exceptionUrl;
    private volatile String crashUrl;

    /** Records the context and installs the uncaught-exception dispatcher. */
    public static void a(Context context) {
        sContext = context;
        CrashCatchDispatcher.getInstance().install();
    }

    /** Records the context and the common-params provider. */
    public static void a(Context context, a_2 params) {
        sContext = context;
        sParams = params;
    }

    /** The shared config holding the upload URLs. */
    public static c_2 a() {
        return sConfig;
    }

    /** Marks the reporter as started; nothing is uploaded by this stand-in. */
    public static void b() {
        sStarted = true;
        Log.d(TAG, "started, context=" + sContext + ", params=" + sParams);
    }

    /** Sets the exception upload URL. */
    public void a(String url) {
        exceptionUrl = url;
    }

    /** Sets the crash upload URL. */
    public void b(String url) {
        crashUrl = url;
    }

    public static Context getContext() {
        return sContext;
    }

    public static a_2 getParams() {
        return sParams;
    }

    public static boolean isStarted() {
        return sStarted;
    }

    public String getExceptionUrl() {
        return exceptionUrl;
    }

    public String getCrashUrl() {
        return crashUrl;
    }
}
