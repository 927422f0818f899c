/*
 * Static helpers that report whether this app's main process is in the foreground, whether its
 * ":hpplay" process is running, a stored device performance score and the total RAM. Both process
 * checks go through listRunningAppProcesses, which returns a single entry for the current process
 * instead of querying the system while the privacy check fails. Total memory is read once, cached
 * in kilobytes and converted to megabytes on each call. The performance score is read from
 * preferences on every call and is never written here.
 */
package com.alvabex.android.common.businesslib.common.device;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.io.IOUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.tv.hook.PrivacyApiHookHelper;
import com.pluto.Pluto;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 设备工具类。
 */
public class DeviceUtil {
    private static int cpuMaxFreqCache = -1;

    /**
     * Total memory in kilobytes, or -1 before the first read; any value of zero or less makes the
     * next call read it again.
     */
    private static long totalMemoryCache = -1L;

    private static int cpuCoreCountCache = -1;
    private static final Pattern cpuIndexPattern = Pattern.compile("^0-([\\d]+)$");

    /**
     * While privacy is not OK, the result holds only the current process's name and pid, so checks
     * for other processes, such as ":hpplay", find nothing.
     */
    private static List<RunningAppProcessInfo> listRunningAppProcesses(ActivityManager am) {
        if (!PrivacyApiHookHelper.isPrivacyOk()) {
            RunningAppProcessInfo processInfo = new RunningAppProcessInfo();
            processInfo.processName = PrivacyApiHookHelper.getCurrentProcessName(BaseApplication.getInst());
            processInfo.pid = Process.myPid();
            List<RunningAppProcessInfo> result = new ArrayList<>();
            result.add(processInfo);
            return result;
        }
        return am.getRunningAppProcesses();
    }


    /**
     * 当前App整个进程是否处于前台
     */
    public static boolean isAppForeground(Context context) {
        if (context == null) {
            return false;
        }
        // Any failure from the system services makes this answer false instead of throwing.
        try {
            return isPackageForeground(context, context.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 包进程是否在前台。注意：是包进程，即进程名为包名；不是`包:多进程`的进程
     * @param context context
     * @param pkgName packageName to judge if it is foreground process
     * @return true if it is foreground process
     */
    private static boolean isPackageForeground(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }

        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 21 the process name must equal the package name exactly, so "pkg:remote"
        // processes never count. The first matching entry decides the result, and only
        // IMPORTANCE_FOREGROUND counts as foreground.
        if (Build.VERSION.SDK_INT >= 21) {
            List<RunningAppProcessInfo> processes = listRunningAppProcesses(am);
            for (RunningAppProcessInfo process : processes) {
                if (pkgName.equals(process.processName)) {
                    result = (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                    break;
                }
            }
        } else {
            //android.permission.GET_TASKS
            List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // Before API 21 the check falls back to the package of the top activity in the most
            // recent task.
            if (!taskInfo.isEmpty()) {
                ComponentName componentName = taskInfo.get(0).topActivity;
                if (componentName != null && pkgName.equals(componentName.getPackageName())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 判断当前应用的乐播进程是否正在运行中
     */
    public static boolean isHpplayProcessRunning(Context context) {
        final String pkgName = context.getPackageName();
        // For a package "a.b" the name searched for is "a.b:hpplay".
        final String hpplayProcessName = pkgName + ":hpplay";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A failure while listing processes is treated as "not running".
        try {
            List<RunningAppProcessInfo> processes = listRunningAppProcesses(am);
            for (RunningAppProcessInfo process : processes) {
                if (hpplayProcessName.equals(process.processName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ;
        }
        return false;
    }

    /**
     * Returns 0 when the key is missing or the preferences cannot be opened.
     */
    public static Float getDevicePerformanceScore() {
        float score = 0;
        try {
            SharedPreferences sp = Pluto.getSharedPreferences(BaseApplication.getInst(), "device_performance", Context.MODE_PRIVATE);
            score = sp.getFloat("device_performance_score", 0);
        } catch (Exception e) {
            Logger.e("DeviceUtil", e.toString());
        }
        return score;
    }

    public static int getDevicePerformanceScoreInt() {
        float score = 0;
        try {
            SharedPreferences sp = Pluto.getSharedPreferences(BaseApplication.getInst(), "device_performance", Context.MODE_PRIVATE);
            score = sp.getFloat("device_performance_score", 0);
        } catch (Exception e) {
            Logger.e("DeviceUtil", e.toString());
        }
        // The score is scaled by 10000 and truncated, for example 0.12345 becomes 1234.
        return (int) (score * 10000);
    }

    public static int getTotalMemoryMb() {
        // A failed read (-1) is not kept as a valid value, so the next call tries again.
        totalMemoryCache = (totalMemoryCache <= 0) ? readTotalMemory(BaseApplication.getInst()) : totalMemoryCache;

        int count = 100;
        // Kilobytes are divided by 1024, rounded to two decimals, then truncated by the int cast.
        // For example, 3000000 kB gives 2929.6875, then 2929.69, then 2929. A failed read of -1
        // gives 0.
        float mb = totalMemoryCache / 1024.0f;
        float mbRounded = (Math.round(mb * count) / (float) count);

        return (int) mbRounded;
    }

    private static long readTotalMemory(Context context) {
        long totalMemory = -1;
        if (context == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // total memory
            MemoryInfo info = new MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return -1L;
            }
            am.getMemoryInfo(info);
            // totalMem is in bytes, so it is divided by 1024 to give kilobytes, the same unit as
            // /proc/meminfo.
            totalMemory = info.totalMem / 1024;
            return totalMemory;
        } else {
            BufferedReader reader = null;
            // /proc/meminfo读出的内核信息进行解释
            String filePath = "/proc/meminfo";
            String memTotal = "";
            try {
                reader = new BufferedReader(new FileReader(filePath), 8192);
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("MemTotal")) {
                        // A line such as "MemTotal:   2048000 kB" yields "2048000 kB", and the
                        // first token of that is parsed below.
                        memTotal = line.split(":")[1].trim();
                        break;
                    }
                }
                reader.close();
                // If no MemTotal line is found, memTotal stays empty, parsing throws, and the
                // method returns -1.
                totalMemory = Long.parseLong(memTotal.split(" ")[0].trim());
            } catch (Exception e) {
                // ignore
            } finally {
                // Closes the reader on the exception path as well.
                IOUtils.close(reader);
            }
            return totalMemory;
        }
    }

}
