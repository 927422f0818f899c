/* Stand-in for the outside SDK class com.bytedance.mira.helper.ProcessHelper (process name checks); only the members this project calls. */
package com.bytedance.mira.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

public class ProcessHelper {
    private static volatile String sProcessName;

    /** The main process is the one named exactly after the package. */
    public static boolean isMainProcess(Context context) {
        String name = getProcessName(context);
        return name == null || TextUtils.equals(name, context.getPackageName());
    }

    /** A plugin process is a secondary process of this app named "<package>:plugin...". */
    public static boolean isPluginProcess(Context context) {
        String name = getProcessName(context);
        return name != null && name.startsWith(context.getPackageName() + ":plugin");
    }

    /** Name of the current process from ActivityManager, or null when it cannot be found. */
    public static String getProcessName(Context context) {
        if (sProcessName != null) {
            return sProcessName;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
            if (list != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.pid == pid) {
                        sProcessName = info.processName;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return sProcessName;
    }
}
