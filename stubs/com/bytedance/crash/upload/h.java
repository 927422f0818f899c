/* Stand-in for the outside SDK class com.bytedance.crash.upload.h (reports a custom exception); only the members this project calls. */
package com.bytedance.crash.upload;

import android.util.Log;

public class h {
    /** Records the exception in the log; nothing is uploaded by this stand-in. */
    public static void a(Throwable throwable, String tag, boolean sync) {
        Log.w("npth", "custom exception [" + tag + "]", throwable);
    }
}
