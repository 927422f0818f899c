/*
 * Tracks app launch progress as a stage value of 1, 2, 4 or 8, and holds back deferred work until
 * the launch has begun. addDelayedTask sends work to IdleTaskQueue when qualityDelayLaunchOpt is
 * on. Otherwise it wraps the work in a ThreadSwitchRunnable and either queues it in taskQueue
 * (stage 1) or posts it with a delay. advanceLaunchStage is reached from a view's first pre-draw,
 * from a 10 s or 20 s timer, or from onActivityResume after enterCommonInitStage has set stage 4.
 * Each advance starts the queue or idle scheduling. Upgrade and fresh-install flags are computed
 * once per process from the stored last version code.
 */
package com.alvabex.android.common.businesslib.common.monitor;

import android.view.View;
import android.view.ViewTreeObserver;

import com.bytedance.frameworks.baselib.network.http.util.ProcessUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.DelayedTaskQueue;
import com.alvabex.android.common.businesslib.common.monitor.idle.IdleTaskQueue;
import com.alvabex.android.common.businesslib.common.monitor.idle.ThreadSwitchRunnable;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.common.core.CommonHolder;

@SuppressWarnings("WeakerAccess")
public class StartupMonitor {
    
    private static boolean hasScheduled;
    private static Boolean mainProcessCache;
    private static DelayedTaskQueue taskQueue = new DelayedTaskQueue();
    /**
     * Only 1, 2, 4 and 8 are ever assigned; volatile so that readers without the lock, such as
     * isLaunchStageAdvanced, see the latest value.
     */
    private static volatile int stage = 1;

    private static volatile Boolean upgradeCache;
    private static volatile Boolean freshInstallCache;

    public static boolean isMainProcess() {
        // Computed on first call and reused for the life of the process.
        if (mainProcessCache == null) {
            mainProcessCache = ProcessUtils.isMainProcess(BaseApplication.getInst());
        }
        return mainProcessCache;
    }

    public synchronized static DelayedTaskQueue getTaskQueue() {
        return taskQueue;
    }

    public synchronized static void addDelayedTask(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        if (AppSettings.getInstance().qualityDelayLaunchOpt.enable()) {
            IdleTaskQueue.enqueue(runnable, true);
            return;
        }


        ThreadSwitchRunnable threadSwitchRunnable = new ThreadSwitchRunnable(runnable, true);

        // Stage 2, 4 or 8: the queue has already been started, so the task is posted directly
        // after delayAfterLaunchTaskTime.
        if (isLaunchStarted()) {
            MainThreadHandler.getHandler().postDelayed(threadSwitchRunnable,
                    AppSettings.getInstance().delayAfterLaunchTaskTime.get());
        } else {
            // Removing the wrapper before adding it keeps the queue from holding two entries that
            // it treats as equal.
            taskQueue.remove(threadSwitchRunnable);
            taskQueue.add(threadSwitchRunnable);
        }
    }

    /**
     * True once the launch stage has been advanced at least once.
     */
    public synchronized static boolean isLaunchStarted() {
        // Stage 4 also counts as started here, unlike in isLaunchStageAdvanced.
        return stage >= 2;
    }

    /**
     * True once the launch stage has reached its final value.
     */
    public static synchronized boolean isLaunchFinished() {
        return stage >= 8;
    }

    public synchronized static void advanceLaunchStage() {
        // 1 goes to 2, and 2, 4 or 8 go to 8. For example, a first draw gives 1→2, and a later
        // timer then gives 2→8.
        if (stage == 1) {
            stage = 2;
        } else if (stage >= 2) {
            stage = 8;
        }

        // Runs on every advance, including the second one, so the queue or idle scheduling is
        // started each time.
        if (AppSettings.getInstance().qualityDelayLaunchOpt.enable()) {
            IdleTaskQueue.startIdleScheduling();
        } else {
            taskQueue.start(AppSettings.getInstance().delayAfterLaunchTaskTime100.get());
        }

    }

    public static void scheduleAdvanceLaunchStage() {
        if (hasScheduled) {
            return;
        }
        hasScheduled = true;

        // A fresh install waits 20000 ms, any other launch 10000 ms; only the first call posts the
        // timer.
        long delay = isFreshInstall() ? 20 * 1000 : 10 * 1000;

        MainThreadHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StartupMonitor.advanceLaunchStage();
            }
        }, delay);
    }

    /**
     * Stage 4 answers false here, so advanceOnFirstDraw still installs its listener during a hot
     * launch.
     */
    public static boolean isLaunchStageAdvanced() {
        switch (StartupMonitor.stage) {
            case 1:
                return false;
            case 2:
                return true;
            case 4:
                return false;
            case 8:
                return true;
            default:
                return false;
        }
    }

    public static void enterCommonInitStage() {
        // Set to 4 whatever the previous stage was, so a stage of 8 drops back to 4 until
        // onActivityResume advances it again.
        StartupMonitor.stage = 4;
        // init common
        try {
            // Any Exception from the common init is swallowed, and the stage stays 4.
            CommonHolder.instance.init();

        } catch (Exception ignored) {
        }
    }

    /**
     * An activity other than the ad screens came to the front (BaseAppData). After the app went
     * to the background (stage 4, enterCommonInitStage), this ends the hot launch: the stage goes
     * to 8.
     */
    public synchronized static void onActivityResume() {
        if (stage == 4) {
            advanceLaunchStage();
        }
    }

    /**
     * With this on (appLogOptEnable), AppLog's user activation waits for the first config update
     * that carries a device id.
     */
    public static boolean isDelayActivateEnabled() {
        return AppSettings.getInstance().appLogOptEnable.enable();
    }

    public static void advanceOnFirstDraw(final View view) {
        if (view == null || isLaunchStageAdvanced()) {
            return;
        }
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: the listener removes itself so the stage advances once per installed
                // listener.
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                StartupMonitor.advanceLaunchStage();
                LaunchTraceUtils.endTrace();

                // Each time a listener fires, it starts a new FPS tracer (if that is enabled).
                PerfMonitor.startFpsMonitor();
                return true;
            }
        });
    }

    public static int getLastVersionCode() {
        int result = -1;
        try {
            // Stays -1 if reading the setting throws.
            result = AppSettings.getInstance().lastVersionCode.get();
        } catch (Throwable t) {
        }
        return result;
    }

    public static boolean isUpgrade() {
        if (upgradeCache == null) {
            // Last 120 and current 121 gives true; a last value of -1 or 0 also counts as an
            // upgrade.
            upgradeCache = getLastVersionCode() < BaseApplication.getInst().getVersionCode();
        }
        return upgradeCache;
    }

    public static boolean isFreshInstall() {
        if (freshInstallCache == null) {
            // A last version code of 0, or -1 after a read failure, counts as a fresh install.
            freshInstallCache = getLastVersionCode() <= 0;
        }
        return freshInstallCache;
    }
}
