/*
 * Exposes StartupMonitor's launch tracking through static calls for the main-process check, the
 * delayed task queue, and queries and advances of the launch stage. BaseMainHelper's background
 * listener calls onAppBackGround.
 */
package com.alvabex.hostcommon.proxy.utils;

import android.view.View;

import com.alvabex.android.common.businesslib.common.misc.DelayedTaskQueue;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;

public class LaunchUtils {

    @NewProxy(version = 313)
    public static boolean isMainProcess() {
        return StartupMonitor.isMainProcess();
    }

    @NewProxy(version = 313)
    public static DelayedTaskQueue getLaunchPendingTasks() {
        return StartupMonitor.getTaskQueue();
    }

    /**
     * The runnable is handed to StartupMonitor.addDelayedTask, which decides when it runs.
     */
    @NewProxy(version = 313)
    public static void runTaskAfterLaunchFinished(Runnable runnable) {
        StartupMonitor.addDelayedTask(runnable);
    }

    /**
     * The cold-launch check returns StartupMonitor.isLaunchStarted and the hot-launch check
     * returns isLaunchFinished, so each means whatever the StartupMonitor method it calls reports.
     */
    @NewProxy(version = 313)
    public static boolean isMainColdLaunchFinished() {
        return StartupMonitor.isLaunchStarted();
    }

    @NewProxy(version = 313)
    public static boolean isMainHotLaunchFinished() {
        return StartupMonitor.isLaunchFinished();
    }

    @NewProxy(version = 313)
    public static void setMainLaunchFinished() {
        // Advances StartupMonitor's launch stage; isMainLaunchFinished reports whether that
        // advance has happened.
        StartupMonitor.advanceLaunchStage();
    }

    /**
     * 判断主启动流程是否已经结束
     */
    @NewProxy(version = 313)
    public static boolean isMainLaunchFinished() {
        return StartupMonitor.isLaunchStageAdvanced();
    }


    @NewProxy(version = 313)
    public static void onAppBackGround() {
        // Going to the background moves StartupMonitor into its common-init stage.
        StartupMonitor.enterCommonInitStage();
    }

    @NewProxy(version = 313)
    public static void reportAppBootWithFullDrawn(View view) {
        StartupMonitor.advanceOnFirstDraw(view);
    }

    @NewProxy(version = 360)
    public static boolean isNewUserFirstLaunch() {
        return StartupMonitor.isFreshInstall();
    }
}
