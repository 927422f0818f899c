/* Stand-in for the outside SDK class com.ss.android.common.util.ToolUtils (process names, ROM checks, cache dir helpers); only the members this project calls. */
package com.ss.android.common.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Finds this process's name by trying ActivityManager, then /proc/self/cmdline, then
 * Application.getProcessName on API 28 and up, and caches the first non-empty result in a static
 * field; the main-process and message-process checks build on that name. The ROM checks read
 * system properties by reflection on android.os.SystemProperties and treat any failure as no
 * value. The directory helpers add up file sizes or delete a folder's contents depth first, and
 * give 0 or do nothing for null or missing paths.
 */
public final class ToolUtils {
    private static volatile String sCurProcessName;

    private ToolUtils() {
    }

    /** Name of this process: from ActivityManager by pid, then /proc/self/cmdline, then Application.getProcessName. */
    public static String getCurProcessName(Context context) {
        String name = sCurProcessName;
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        name = fromActivityManager(context);
        if (TextUtils.isEmpty(name)) {
            name = fromProcCmdline();
        }
        if (TextUtils.isEmpty(name) && Build.VERSION.SDK_INT >= 28) {
            try {
                name = Application.getProcessName();
            } catch (Throwable ignored) {
            }
        }
        if (!TextUtils.isEmpty(name)) {
            sCurProcessName = name;
        }
        return name;
    }

    private static String fromActivityManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) {
                return null;
            }
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info != null && info.pid == pid) {
                    return info.processName;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String fromProcCmdline() {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[256];
            int len = in.read(buf);
            if (len <= 0) {
                return null;
            }
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            String s = new String(buf, 0, end, "UTF-8").trim();
            return s.isEmpty() ? null : s;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** The main process is the one named after the package (no ":suffix"). */
    public static boolean isMainProcess(Context context) {
        String name = getCurProcessName(context);
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (context == null) {
            return !name.contains(":");
        }
        return name.equals(context.getPackageName());
    }

    /** The message process is the one whose name ends with ":push". */
    public static boolean isMessageProcess(Context context) {
        String name = getCurProcessName(context);
        return name != null && name.endsWith(":push");
    }

    public static String getCacheDirPath(Context context) {
        File dir = context.getCacheDir();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"));
    }

    /** The EMUI version property, or "" when the ROM has none. */
    public static String getEmuiInfo() {
        String v = systemProperty("ro.build.version.emui");
        return v == null ? "" : v;
    }

    public static boolean isEmui(String emuiInfo) {
        if (TextUtils.isEmpty(emuiInfo)) {
            return false;
        }
        String s = emuiInfo.toLowerCase(Locale.ROOT);
        return s.contains("emotionui") || s.contains("emui");
    }

    public static Intent getLaunchIntentForPackage(Context context, String packageName) {
        if (context == null || packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Total size in bytes of the files under dir; subfolders are counted only when recursive. */
    public static long getDirectorySize(File dir, boolean recursive) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long total = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            if (f.isFile()) {
                total += f.length();
            } else if (recursive) {
                total += getDirectorySize(f, true);
            }
        }
        return total;
    }

    /** Deletes everything inside the folder, keeping the folder itself. */
    public static void clearDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            deleteRecursively(f);
        }
    }

    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursively(c);
                }
            }
        }
        f.delete();
    }

    private static String systemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
