package com.alvabex.android.tv.application.util;

import android.app.ActivityManager;

import java.util.List;

/**
 * Process queries for the app's own screens.
 */
public class ProcessUtils {

    /**
     * The running processes as the ActivityManager reports them.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
        return am.getRunningAppProcesses();
    }
}
