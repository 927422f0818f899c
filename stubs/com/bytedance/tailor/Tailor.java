/* Stand-in for the outside SDK class com.bytedance.tailor.Tailor (heap dumps for crash reports); only the members this project calls. */
package com.bytedance.tailor;

import android.os.Debug;

import java.io.IOException;

public class Tailor {
    /** Writes a heap dump to the path; the flag (trimming the dump) is not supported and ignored. */
    public static void dumpHprofData(String path, boolean trim) throws IOException {
        Debug.dumpHprofData(path);
    }
}
