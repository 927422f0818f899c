package com.alvabex.android.common.businesslib.plugin.multidex;

import com.bytedance.common.utility.Logger;

/**
 * Debug log lines of the plugin side.
 */
public class MultiDexLogger {

    public static void log(String tag, String msg) {
        Logger.d(tag, msg);
    }
}
