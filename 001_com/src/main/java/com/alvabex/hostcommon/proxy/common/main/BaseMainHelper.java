/*
 * Gives the host's main Activity its launch, back-key and exit behaviour through methods that
 * mirror onCreate, onBackPressed and onDestroy. Construction registers a static app-state listener
 * and a local exit broadcast receiver. The first onCreate before destroy runs the update check
 * once. Quitting flushes settings and finishes the Activity, either after two back presses within
 * two seconds or when the exit broadcast arrives. If setCustomValues(true) was called earlier,
 * onDestroy also quits AppLog and kills the process.
 */
package com.alvabex.hostcommon.proxy.common.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.bytedance.common.utility.Logger;
import com.bytedance.framwork.core.monitor.MonitorUtils;
import com.bytedance.module.container.AppServiceManager;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils;
import com.alvabex.hostcommon.proxy.utils.LaunchUtils;
import com.alvabex.hostcommon.proxy.utils.NewProxy;
import com.ss.android.common.applog.AppLog;

public class BaseMainHelper {
    /**
     * Window in milliseconds for the second back press: onBackPressed quits only when two presses
     * fall less than 2000 ms apart.
     */
    private static final long GAP = 2000;

    /**
     * Shared by every helper instance; it is set by setCustomValues and read only in onDestroy, so
     * it must be set before the Activity is destroyed to take effect.
     */
    private static boolean sExitByKillProcess = false;
    /**
     * One static listener for all instances: on background it marks the monitor and moves
     * StartupMonitor's stage through LaunchUtils.onAppBackGround, and on foreground it clears the
     * monitor flag. Each constructor call adds it.
     */
    private static ActivityTracker.AppStateListener sAppBackGroundListener = new ActivityTracker.AppStateListener() {
        @Override
        public void onAppBackground() {
            MonitorUtils.setIsBackGround(true);
            LaunchUtils.onAppBackGround();
        }

        @Override
        public void onAppForeground() {
            MonitorUtils.setIsBackGround(false);
        }
    };

    /**
     * Time of the last unpaired back press, or 0 after a double press has quit.
     */
    private long mLastBackPressTime = 0;
    /**
     * Set only by doQuit; it is protected and not read in this class.
     */
    protected boolean mExitByUser = false;
    protected final Handler mExitHandler = new Handler();

    protected Activity mContext;
    protected BaseAppData mAppData;
    /**
     * A refused forced update (UpdateDialog) asks the app to end through this local broadcast.
     */
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doQuit();
        }
    };

    /**
     * mStarted and mDestroyed together let onAppStart run at most once and block it after
     * onDestroy.
     */
    protected boolean mStarted;
    protected boolean mDestroyed;

    /**
     * The receiver goes through LocalBroadcastManager, so only in-process broadcasts with the exit
     * action reach it; onDestroy does the matching unregister.
     */
    public BaseMainHelper(Activity parent) {
        mContext = parent;
        mAppData = BaseAppData.inst();

        mStarted = false;
        mDestroyed = false;

        ActivityTracker.addAppStateListener(sAppBackGroundListener);
        LocalBroadcastManager.getInstance(parent).registerReceiver(mExitReceiver,
                new IntentFilter("com.alvabex.android.common.app.action.exit_app"));
    }

    @NewProxy(version = 313)
    public void onCreate() {
        if (!mStarted && !mDestroyed) {
            onAppStart();
        }
    }


    @NewProxy(version = 313)
    protected void onAppStart() {
        mStarted = true;
        try {
            // On the hebei channel with APK updates switched off via
            // HostApplicationUtils.setHebeiApkUpdate(false), this returns before the update check;
            // an error in this test is logged and the check goes ahead.
            if (("hebei".equals(BaseApplication.getInst().getChannel())) && !HostApplicationUtils.isHebeiAPKUpdate()) {
                return;
            }
        } catch (Throwable e) {
            Logger.e("hebei error");
        }

        // The forced-update check and the update service's helper run only when pre-download is
        // allowed, and a null helper is skipped.
        if (mAppData.isPreDownloadAllowed()) {
            mAppData.checkForceUpdate(mContext);
            IUpdateHelper activeHelper = AppServiceManager.get(IUpdateService.class).getUpdateHelper();
            if(activeHelper != null){
                activeHelper.startCheckUpdate();
            }
        }

    }

    @NewProxy(version = 313)
    protected void onAppKill() {
        // Errors from AppLog.onQuit are swallowed so the process kill that follows in onDestroy
        // still happens.
        try {
            AppLog.onQuit();
        } catch (Throwable ex) {
        }
    }

    @NewProxy(version = 313)
    public void onDestroy() {
        mDestroyed = true;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mExitReceiver);
        // The kill is posted to mExitHandler rather than run inline, so it runs after the current
        // onDestroy call has returned.
        if (sExitByKillProcess) {
            mExitHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAppKill();
                    Process.killProcess(Process.myPid());
                }
            });
        }
    }


    @NewProxy(version = 313)
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Example: presses at 10000 and 11500 ms are 1500 ms apart, under 2000, so the second one
        // quits, and the reset to 0 makes a third press count as a new first press. Presses at
        // 10000 and 12500 only move the timestamp.
        if (now - mLastBackPressTime < GAP) {
            doQuit();
            mLastBackPressTime = 0;
        } else {
            mLastBackPressTime = now;
        }
    }


    @NewProxy(version = 313)
    public void doQuit() {
        // Settings are flushed before the Activity finishes, and the monitor is marked background
        // at once instead of waiting for the app-state listener.
        mAppData.flushSettings(mContext);
        mExitByUser = true;
        MonitorUtils.setIsBackGround(true);
        mContext.finish();
    }

    @NewProxy(version = 313)
    public static void setCustomValues(boolean exitByKillProcess) {
        sExitByKillProcess = exitByKillProcess;
    }

}
