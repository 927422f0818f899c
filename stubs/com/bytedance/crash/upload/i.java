/* Stand-in for the outside SDK class com.bytedance.crash.upload.i (sends an ensure report); only the members this project calls. */
package com.bytedance.crash.upload;

import android.util.Log;

import com.bytedance.crash.entity.d;

public class i {
    /** Records the report in the log; nothing is uploaded by this stand-in. */
    public static void a(Object extra, d entity) {
        Log.i("npth", "ensure report: " + entity);
    }
}
