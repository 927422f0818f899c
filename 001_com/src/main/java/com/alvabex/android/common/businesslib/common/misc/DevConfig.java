package com.alvabex.android.common.businesslib.common.misc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.bytedance.common.utility.Logger;

import java.io.File;

/**
 * Debug switches, all off in a release build. A debug build is one whose manifest marks the app
 * debuggable. In a debug build, loadConfig turns the developer tools on when the "debug.flag" file
 * (the flag TvApplicationDelegate.initDebugLevel reads) is present in the external cache dir.
 */
public class DevConfig {
    private static volatile Boolean debuggable;
    private static volatile boolean enabled;

    /**
     * Read once; needs MainThreadHandler.init to have run.
     */
    public static boolean isDevBuild() {
        if (debuggable == null) {
            Context context = MainThreadHandler.getAppContext();
            debuggable = context != null
                    && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debuggable;
    }

    public static boolean isDebugEnabled() {
        return isDevBuild();
    }

    public static boolean isDebugMode() {
        return isDevBuild();
    }

    /**
     * True for the "local_test" channels, matched as a substring as GrRiskGuard does.
     */
    public static boolean isLocalTest() {
        String channel = ChannelInfo2.getInstance(MainThreadHandler.getAppContext())
                .getString("meta_umeng_channel", "");
        return channel.contains("local_test");
    }

    public static void loadConfig() {
        boolean flag = false;
        if (isDevBuild()) {
            File cacheDir = MainThreadHandler.getAppContext().getExternalCacheDir();
            flag = cacheDir != null && new File(cacheDir, "debug.flag").exists();
        }
        enabled = flag;
    }

    /**
     * With the developer tools on, debug logging is turned on as well.
     */
    public static void applyConfig() {
        if (enabled) {
            Logger.setLogLevel(Log.VERBOSE);
        }
    }

    /**
     * Whether the developer tools are on; false until loadConfig has run.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
