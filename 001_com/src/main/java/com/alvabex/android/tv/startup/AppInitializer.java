package com.alvabex.android.tv.startup;

import android.app.Application;

/**
 * Main-process startup work that runs during attachBaseContext, inside the App.attach span of the
 * startup trace. The attach steps themselves run in TvApplicationDelegate and the launch service;
 * nothing else is due at this point yet.
 */
public class AppInitializer {

    public static void init(Application application) {
    }
}
