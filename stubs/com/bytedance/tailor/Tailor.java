/* Stand-in for the outside SDK class com.bytedance.tailor.Tailor (heap dumps for crash reports; here the dump of the JVM the app runs on, as android.os.Debug writes none under Robolectric); only the members this project calls. */
package com.bytedance.tailor;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

public class Tailor {
    /** Writes a heap dump of the live objects to the path, replacing any file there; the flag (trimming the dump) is not supported and ignored. */
    public static void dumpHprofData(String path, boolean trim) throws IOException {
        new File(path).delete();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(path, true);
    }
}
