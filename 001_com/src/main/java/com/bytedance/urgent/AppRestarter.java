/*
 * Restarts the app into the host's launch activity. It kills every other running process whose
 * name equals the package name, then starts the provider's activity class in a fresh task. After
 * that it finishes the calling activity, if the context is one, and finally kills its own process.
 */
package com.bytedance.urgent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alvabex.android.tv.application.util.ProcessUtils;

import java.util.List;

public class AppRestarter {
    static void restartToMainActivity(Context context) {
        // 首先强制停止所有相关进程
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = ProcessUtils.getRunningAppProcesses(am);
            for (ActivityManager.RunningAppProcessInfo proc : processes) {
                // The current pid is skipped here, so this process is still alive to send the
                // launch intent below; it is killed only as the last step.
                if (TextUtils.equals(proc.processName, packageName) && proc.pid != android.os.Process.myPid()) {
                    android.os.Process.killProcess(proc.pid);
                    HttpUtils.logDebug("before goMainActivity, killProcess " + proc.processName);
                }
            }
        }

        Intent intent = new Intent(context, UrgentManager2.sProvider.getActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);

        // 如果当前上下文是Activity，关闭它
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

        // 杀死当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
