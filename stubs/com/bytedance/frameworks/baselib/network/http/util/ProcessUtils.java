/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.util.ProcessUtils (finds the current process name); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.http.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class ProcessUtils {
    private static volatile String curProcessName;

    private ProcessUtils() {
    }

    /** True when the process name equals the package name; an unknown name counts as main. */
    public static boolean isMainProcess(Context context) {
        String name = getCurProcessName(context);
        return name == null || context == null || name.equals(context.getPackageName());
    }

    public static String getCurProcessName(Context context) {
        String name = curProcessName;
        if (name != null) {
            return name;
        }
        if (context != null) {
            List<ActivityManager.RunningAppProcessInfo> list =
                    getRunningAppProcesses((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            if (list != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info != null && info.pid == pid && info.processName != null) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        if (name == null && Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        }
        if (name == null) {
            name = readCmdline();
        }
        if (name != null && !name.isEmpty()) {
            curProcessName = name;
            return name;
        }
        return null;
    }

    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
        if (am == null) {
            return null;
        }
        try {
            return am.getRunningAppProcesses();
        } catch (Throwable t) {
            return null;
        }
    }

    private static String readCmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int n = in.read(buffer);
            int end = 0;
            while (end < n && buffer[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buffer, 0, end, StandardCharsets.UTF_8).trim() : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
