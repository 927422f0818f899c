package com.alvabex.android.common.commonbase.hooks;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application and one handler on the main looper. init must run before the context
 * getters are used; until then they return null.
 */
public class MainThreadHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * The same handler as getHandler.
     */
    public static Handler getMainHandler() {
        return handler;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }
}
