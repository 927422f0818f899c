/* Stand-in for the outside SDK class com.bytedance.crash.upload.CrashUploader (queues a file for upload); only the members this project calls. */
package com.bytedance.crash.upload;

import android.util.Log;

import java.io.File;

public class CrashUploader {
    /** Records the file in the log; nothing is uploaded by this stand-in. */
    public static void a(File file) {
        Log.i("npth", "upload file: " + file);
    }
}
