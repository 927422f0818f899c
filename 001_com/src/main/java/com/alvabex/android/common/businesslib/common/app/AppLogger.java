package com.alvabex.android.common.businesslib.common.app;

import com.bytedance.common.utility.Logger;

/**
 * AppLog's own log lines (set when enableApplogPrintAlog is on), written to the app log under
 * AppLog's tags.
 */
public class AppLogger {

    public void log(String tag, String msg) {
        Logger.i(tag, msg);
    }
}
