/* Stand-in for the outside SDK class com.bytedance.apm.util.b (process CPU time, uptime and memory readings); only the members this project calls. */
package com.bytedance.apm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

public class b {
    /** Memory info of the given process, read from ActivityManager. */
    public static Debug.MemoryInfo a(int pid, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
            if (infos != null && infos.length > 0 && infos[0] != null) {
                return infos[0];
            }
        }
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info;
    }

    /** Uptime in milliseconds. */
    public static long b() {
        return SystemClock.uptimeMillis();
    }

    /** CPU time used by this process, in milliseconds. */
    public static long c() {
        return Process.getElapsedCpuTime();
    }
}
