package com.alvabex.android.common.businesslib.common.misc;

import com.bytedance.common.utility.Logger;

/**
 * Debug log of launch steps, one line per step, tagged by launch phase.
 */
public class LaunchLog {

    public static void log(String tag, String module, String message) {
        Logger.d(tag, module + ": " + message);
    }
}
