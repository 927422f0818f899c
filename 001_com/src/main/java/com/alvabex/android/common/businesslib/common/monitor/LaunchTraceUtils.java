/*
 * Times named steps of app startup in the main process and reports them as analytics events when
 * the trace ends. startTrace arms tracing through hasStart, clears the span map and fixes the app
 * start time. startSpan and endSpan then record one SpanTimer per step, alongside calls to b_2.
 * endTrace reports to b_2 and, through reportTea, sends a "startup_main_drawn" event of step
 * durations and an "upgrade_result" event, then disarms. Span and end calls made while tracing is
 * not armed do nothing. When SliverSwitch is enabled, scene tracing is also started and dumped by
 * reflection.
 */
package com.alvabex.android.common.businesslib.common.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.apm.trace.b_2;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.vision.EnsureReporter;
import com.alvabex.android.common.businesslib.common.preload.SceneDetectUtils;
import com.alvabex.android.common.businesslib.common.sliver.SliverSwitch;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;
import com.alvabex.android.tv.hook.ClassLoaderHelper;
import com.pluto.Pluto;
import com.ss.android.common.lib.AppLogNewUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchTraceUtils {

    private static final boolean isSliverLaunchTraceEnable = false;
    /**
     * Gates every span call and endTrace. startTrace sets it and endTrace clears it with
     * compare-and-set.
     */
    private static volatile AtomicBoolean hasStart = new AtomicBoolean(false);
    /**
     * Starts true and is cleared by reportTea when no pending activity name is found; nothing here
     * sets it back to true.
     */
    public static boolean isColdLaunch = true;
    public static final String TAG = "LaunchTraceUtils";
    private static final boolean DEBUG = false;

    private static long sFirstTimeDebug;
    /**
     * Read from the application class's startTime or taken in startTrace, and later subtracted
     * from elapsedRealtime to give total_duration.
     */
    private static long sAppStartTime;
    /**
     * Maps a step name to its timer. startTrace creates it and reportTea nulls it after reporting,
     * so span timing needs a fresh startTrace.
     */
    private static Map<String, SpanTimer> sTaskTimeMap;

    /**
     * Set only by cancelTrace and never reset here, so has_ad stays 1 for every later report in
     * the process.
     */
    private static boolean sHasAd = false;

    /**
     * 是否为新装用户
     */
    public static boolean isNewUserBoot() {
        return StartupMonitor.isFreshInstall();
    }

    /**
     * @param module 模块名
     * @param step   步骤
     */
    public static void startSpan(String module, String step) {
        //只在主进程统计
        if (hasStart.get() && BaseApplication.getInst().isMainProcess()) {
            // Only the step name keys the map, so the same step under two modules shares one
            // timer, and starting a step again replaces its timer.
            b_2.a(module, step);
            if (sTaskTimeMap != null) {
                sTaskTimeMap.put(step, SpanTimer.start());
            }
        }
    }

    public static void endSpan(String module, String step) {
        if (hasStart.get() && BaseApplication.getInst().isMainProcess()) {
            b_2.b(module, step);
            if (sTaskTimeMap != null) {
                SpanTimer spanTimer = sTaskTimeMap.get(step);
                // stop ignores a step that was never started. A step ended twice keeps the
                // duration from its later end.
                SpanTimer.stop(spanTimer);
            }
        }
    }

    public static void endTrace() {
        if (hasStart.get()) {
            if (BaseApplication.getInst().isMainProcess()) {
                // One of three reports is chosen in this order: fresh install, then plugin-update
                // launch, then ordinary launch. All three pass the same page name and the value
                // 30,000 ms.
                if (isNewUserBoot()) {
                    //新用户首次安装冷启动，apm上报
                    b_2.a(1, "RecPageFragment", 30 * 1000L);
                } else if (sIsUpdatePluginLaunch) {
                    //插件更新后的冷启动
                    b_2.a("NOT_FIRST_INSTALL_COLD_LAUNCH_UPDATE_PLUGIN", "RecPageFragment", 30 * 1000L);
                } else {
                    //非首次安装冷启动，apm上报计时
                    b_2.a(2, "RecPageFragment", 30 * 1000L);
                }

                reportTea();
            }
            // Disarms outside the main process too, so later spans are ignored until startTrace
            // runs again.
            hasStart.compareAndSet(true, false);
        }
    }

    private static void reportTea() {
        // When no span was recorded, nothing is sent, not even the upgrade event, and
        // install_event is left unchanged.
        if (sTaskTimeMap != null && !sTaskTimeMap.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            if (TextUtils.isEmpty(SceneDetectUtils.getPendingActivityName())) {
                isColdLaunch = false;
            }
            try {
                //点对点上报新的详细数据
                for (String key : sTaskTimeMap.keySet()) {
                    SpanTimer spanTimer = sTaskTimeMap.get(key);
                    // Keys are lowercased and dots become underscores, so "App.onCreate" is sent
                    // as "app_oncreate". A step that was started but never ended reports a
                    // duration of 0.
                    jsonObject.put(key.toLowerCase().replaceAll("\\.", "_"), spanTimer.durationMillis);
                }
                //冷启动总耗时
                jsonObject.put("total_duration", SystemClock.elapsedRealtime() - sAppStartTime);
                //是否为新用户起
                jsonObject.put("is_new_user", isNewUserBoot() ? 1 : 0);
                //是否为冷启动,根据是否有pendingActivity判断
                jsonObject.put("is_cold_launch", isColdLaunch ? 1 : 0);
                //是否有广告
                jsonObject.put("has_ad", sHasAd ? 1 : 0);
                //是否为插件更新后的首次启动
                jsonObject.put("is_plugin_update", isNewUserBoot() ? 0 : (sIsUpdatePluginLaunch ? 1 : 0));
                //设备等级
                jsonObject.put("tv_device_level", AppLogHelper.tvDeviceLevel);

                // The period_* fields look up the original dotted step names and send -1 for a
                // step never started. The lowercased keys above are simply absent for such steps.
                SpanTimer tvApplicationSpanTimer = sTaskTimeMap.get("App.onCreate");
                jsonObject.put("period_tvapplication", tvApplicationSpanTimer != null ? tvApplicationSpanTimer.durationMillis : -1);

                // 插件加载耗时
                SpanTimer loadPluginSpanTimer = sTaskTimeMap.get("Plugin.load");
                jsonObject.put("period_load_plugin", loadPluginSpanTimer != null ? loadPluginSpanTimer.durationMillis : -1);

                //插件未加载成功阻断等待时长
                SpanTimer mainWaitLoadSpanTimer = sTaskTimeMap.get("Plugin.mainWaitLoad");
                jsonObject.put("period_main_wait_load_plugin", mainWaitLoadSpanTimer != null ? mainWaitLoadSpanTimer.durationMillis : -1);

                //PluginApplication耗时
                SpanTimer pluginApplicationSpanTimer = sTaskTimeMap.get("PluginApp.onCreate");
                jsonObject.put("period_plugin_application", pluginApplicationSpanTimer != null ? pluginApplicationSpanTimer.durationMillis : -1);
                //闪屏加载的耗时
                SpanTimer splashSpanTimer = sTaskTimeMap.get("SplashController");
                jsonObject.put("period_splash", splashSpanTimer != null ? splashSpanTimer.durationMillis : -1);

                //HomeActivity的耗时
                SpanTimer homeActivitySpanTimer = sTaskTimeMap.get("Home.total");
                jsonObject.put("period_home_activity", homeActivitySpanTimer != null ? homeActivitySpanTimer.durationMillis : -1);

                // In debug builds the payload is also kept in the public launchResult field.
                if (Logger.debug()) {
                    launchResult = jsonObject;
                }

                if (Logger.debug()) {
                    // These reads use the lowercased key form and default to 0 for keys not
                    // present. localTotalDuration is the total minus the splash and fetch-data
                    // times, for example 3000 - 800 - 500 = 1700 ms.
                    long splashDuration = jsonObject.optLong("splash_wasu", 0);
                    long fetchDataDuration = jsonObject.optLong("recommend_fetchdata", 0);
                    long totalDuration = jsonObject.optLong("total_duration", 0);
                    long appAttachDuration = jsonObject.optLong("app_attach", 0);
                    long localTotalDuration = totalDuration - splashDuration - fetchDataDuration;
                    long appOnCreateDuration = jsonObject.optLong("app_oncreate", 0);
                    long pluginAppOnCreateDuration = jsonObject.optLong("pluginapp_oncreate", 0);
                    long mainCreateViewDuration = jsonObject.optLong("main_createview", 0);
                    long mainViewCreatedDuration = jsonObject.optLong("main_viewcreated", 0);
                    long recommendCreateViewDuration = jsonObject.optLong("recommend_createview", 0);
                    long recommendViewCreatedDuration = jsonObject.optLong("recommend_viewcreated", 0);

                    Logger.d(TAG, "appAttachDuration = " + appAttachDuration);
                    Logger.d(TAG, "appOnCreateDuration = " + appOnCreateDuration);
                    Logger.d(TAG, "pluginappOncreateDuration = " + pluginAppOnCreateDuration);
                    Logger.d(TAG, "mainCreateViewDuration = " + mainCreateViewDuration);
                    Logger.d(TAG, "mainViewCreatedDuration = " + mainViewCreatedDuration);
                    Logger.d(TAG, "recommendCreateViewDuration = " + recommendCreateViewDuration);
                    Logger.d(TAG, "recommendViewCreatedDuration = " + recommendViewCreatedDuration);

                    Logger.d(TAG, "wasuDuration = " + splashDuration);
                    Logger.d(TAG, "fetchDataDuration = " + fetchDataDuration);
                    Logger.d(TAG, "totalDuration = " + totalDuration);
                    Logger.d(TAG, "localTotalDuration = " + localTotalDuration);
                }
            } catch (JSONException e) {
            }
            // Sent even when building the JSON threw partway, carrying whatever fields were put
            // before the exception.
            AppLogNewUtils.onEventV3("startup_main_drawn", jsonObject);

            //升级打点
            JSONObject upgradeObject = new JSONObject();
            SharedPreferences sharedPreferences = Pluto.getSharedPreferences(BaseApplication.getInst(), "update_info", Context.MODE_PRIVATE);
            // The upgrade fields are filled only while install_event is true; otherwise an empty
            // upgrade_result event is still sent.
            if (sharedPreferences.getBoolean("install_event", false)) {
                String result = StartupMonitor.isUpgrade() ? "success" : "fail";
                try {
                    upgradeObject.put("result", result);
                    upgradeObject.put("current_version", StartupMonitor.getLastVersionCode());
                    upgradeObject.put("upgrade_version", BaseApplication.getInst().getVersionCode());
                } catch (JSONException e) {
                }
            }

            AppLogNewUtils.onEventV3("upgrade_result", upgradeObject);

            // install_event is cleared after every report, so the upgrade fields are sent at most
            // once each time the flag is set.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("install_event", false);
            SharedPrefsEditorCompat.apply(editor);

            sTaskTimeMap.clear();
            // Nulling the map makes startSpan and endSpan skip timing until startTrace creates a
            // new one.
            sTaskTimeMap = null;
        }
    }

    /**
     * Calling it while already armed keeps hasStart true but still clears every span recorded so
     * far.
     */
    public static void startTrace() {
        sliverOnAppStart();
        hasStart.compareAndSet(false, true);
        b_2.a();
        if (sTaskTimeMap == null) {
            sTaskTimeMap = new HashMap<>();
        }
        sTaskTimeMap.clear();

        try {
            // Reads the application class's static startTime by reflection, so total_duration can
            // cover time before tracing began. Any failure leaves sAppStartTime as it was.
            Class<?> clz = ClassLoaderHelper.forName("com.alvabex.android.tv.application.TvApplication");
            Field startTimeField = clz.getDeclaredField("startTime");
            startTimeField.setAccessible(true);
            sAppStartTime = startTimeField.getLong(clz);
        } catch (Throwable e) {
        }

        // Falls back to the current elapsedRealtime when the field is missing or 0; total_duration
        // then measures from this call.
        if (sAppStartTime == 0) {
            sAppStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Only sets sHasAd, which is reported as has_ad = 1. hasStart and the recorded spans are left
     * unchanged.
     */
    public static void cancelTrace() {
        sHasAd = true;
    }

    /**
     * Holds one step's elapsedRealtime start and end. durationMillis stays 0 until stop runs.
     */
    private static class SpanTimer {
        public long startMillis;
        public long endMillis;
        public long durationMillis;

        static SpanTimer start() {
            SpanTimer spanTimer = new SpanTimer();
            spanTimer.startMillis = SystemClock.elapsedRealtime();
            return spanTimer;
        }

        static void stop(SpanTimer spanTimer) {
            if (spanTimer != null) {
                spanTimer.endMillis = SystemClock.elapsedRealtime();
                spanTimer.durationMillis = spanTimer.endMillis - spanTimer.startMillis;
            }
        }
    }

    /**
     * The first call fixes the wall-clock base and prints 0; each later call prints the
     * milliseconds elapsed since that base.
     */
    private static void spanDebug(String prefix, String module, String step) {
        if (sFirstTimeDebug == 0) {
            sFirstTimeDebug = System.currentTimeMillis();
            System.out.println("LaunchTraceUtils-" + module + "#" + step + prefix + ":0");
        } else {
            System.out.println("LaunchTraceUtils-" + module + "#" + step + prefix + ":" + (System.currentTimeMillis() - sFirstTimeDebug));
        }
    }

    /**
     * Filled by reportTea only in debug builds and never cleared here.
     */
    public static JSONObject launchResult = null;

    public static long getAppStartTime() {
        return sAppStartTime;
    }

    /**
     * Runs first in startTrace, so scene tracing begins before hasStart is set.
     */
    public static void sliverOnAppStart() {
        if (SliverSwitch.isEnabled()) {
            sliverSceneStart();
        }
    }

    /**
     * Read by endTrace and reportTea. It is ignored on a fresh install, where is_plugin_update is
     * always 0.
     */
    private static boolean sIsUpdatePluginLaunch = false;

    public static boolean isIsUpdatePluginLaunch() {
        return sIsUpdatePluginLaunch;
    }

    public static void setIsUpdatePluginLaunch(boolean isUpdatePluginLaunch) {
        sIsUpdatePluginLaunch = isUpdatePluginLaunch;
    }

    public static void sliverSceneStart() {
        try {
            Class<?> clz = ClassLoaderHelper.forName("com.bytedance.sliver.Sliver");
            Method mStart = clz.getDeclaredMethod("start", new Class[]{int.class});
            // A static call with the argument 5; any reflection failure is swallowed.
            mStart.invoke(clz, new Object[]{5});
        } catch (Exception err) {
        }
    }

    /**
     * Dumps the scene trace to a file named "trace<count>_<type>_<yyyy_MM_dd_HH_mm_ss>.txt" under
     * the external "sliver" files dir. The count defaults to 1 and is not incremented here.
     */
    public static void sliverSceneEndForANR(String type) {
        if (SliverSwitch.isEnabled()) {
            try {
                Class<?> clz = ClassLoaderHelper.forName("com.bytedance.sliver.Sliver");
                Method mEnd = clz.getDeclaredMethod("dump", new Class[]{String.class});
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINESE);
                Date time = new Date();
                String timeStr = mDateFormat.format(time);
                SharedPreferences launchTraceSp = Pluto.getSharedPreferences(BaseApplication.getInst(), LAUNCH_TRACE_COUNT, Context.MODE_PRIVATE);
                int count = launchTraceSp.getInt(LAUNCH_TRACE_COUNT, 1);
                String traceName = "trace" + count + "_" + type + "_" + timeStr + ".txt";
                mEnd.invoke(clz, new Object[]{new File(BaseApplication.getInst().getExternalFilesDir("sliver"), traceName).getAbsolutePath()});
                //延迟5秒上报
                MainThreadHandler.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EnsureReporter.uploadFile("sliver_trace_upload", new File(BaseApplication.getInst().getExternalFilesDir("sliver"), traceName), false);
                    }
                }, 5000);
            } catch (Exception err) {
            }
        }
    }

    /**
     * Serves as both the preferences file name and the key that holds the trace count.
     */
    private static final String LAUNCH_TRACE_COUNT = "launch_trace_count_base";

}
