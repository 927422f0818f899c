package com.alvabex.android.common.businesslib.common.misc;

import android.app.ActivityManager;
import android.content.Context;

import com.alvabex.android.common.businesslib.common.app.LelinkCheck;

import java.util.List;

/**
 * Checks on the cast (Lelink) service connection.
 */
public class ConnectionUtils {

    /**
     * True while this app's LelinkCheck service is running.
     */
    public static boolean isConnected(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        String className = LelinkCheck.class.getName();
        for (ActivityManager.RunningServiceInfo info : services) {
            if (className.equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starting the service again is skipped while it is already running.
     */
    public static boolean shouldSkipLelink(Context context) {
        return isConnected(context);
    }
}
