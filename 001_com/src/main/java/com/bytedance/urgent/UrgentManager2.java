/*
 * Detects repeated quick restarts of the app and, once they reach a threshold, reflectively sets a
 * callback on the main thread's ActivityThread handler to see what kind of component the first
 * messages start. checkStartup loads the counters persisted in startup.json and updates them
 * through recordStart. It then picks the strict hook (threshold exceeded), the normal hook (count
 * at 2) or the normal path, where scheduleFix clears the count after CHECK_DELAY_MS and fills in
 * did and channel. The hook's callback leads to onComponentStart, which either opens
 * UrgentActivity and kills the process or calls fixWithReason to fetch settings through
 * UrgentManager. State lives in static fields shared by these methods and mirrored to files under
 * the app's files directory.
 */
package com.bytedance.urgent;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.Process;
import android.text.TextUtils;

import com.alvabex.android.tv.hook.ClassLoaderHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UrgentManager2 {

    /**
     * Supplies context, did, channel and the onUrgentFixDone callback; onComponentStart and
     * fixWithReason use it without a null check, while scheduleFix skips its work when it is null.
     */
    static DeviceInfo sProvider;

    /**
     * Two starts closer than this count as consecutive in recordStart; scheduleFix also waits this
     * long before treating the launch as survived and clearing the count.
     */
    static final long CHECK_DELAY_MS = (Build.VERSION.SDK_INT >= 22 ? 10000 : 20000);

    /**
     * Cached values, loaded lazily from urgent_delay_config by getChannel and getDid, or taken
     * from sProvider in scheduleFix.
     */
    static String sChannel;
    static String sDid;

    static boolean sStarted;

    /**
     * Absolute files dir with a trailing separator, cached by getSettingsDir so file names can be
     * appended directly.
     */
    private static String sFilesDir;
    /**
     * Time of the previous start, persisted as LastStart.
     */
    private static long sLastStart;
    /**
     * Persisted flag; when set, recordStart never reports a crash loop and loadSettings hands out
     * null.
     */
    private static boolean sDisabled;
    /**
     * Persisted flag that blocks only the non-strict hook in checkStartup.
     */
    private static boolean sDisabledOne;
    static int sFailCount; // 中间1做中间状态，最大=2

    /**
     * Uses threshold 2, so the third start in a row, each within CHECK_DELAY_MS of the one before,
     * takes the strict hook.
     */
    public static boolean shouldFix(final Context ctx) {
        return checkStartup(ctx, 2);
    }

    /**
     * 连续启动失败检查启动更新的策略，针对Handler Hook的方案
     *
     * @param ctx    上下文
     * @param thre  允许的最大次数
     * @return true, 在修复，无需执行
     */
    public static boolean checkStartup(Context ctx, final int thre) {
        if (getSettingsDir(ctx) == null)
            return false; // 没有文件目录则返回

        // Must come before recordStart, which compares against the persisted LastStart and
        // FailCount.
        loadStartupState(ctx);

        // Strict path: recordStart just saw more than thre consecutive quick starts and reset the
        // count to 0; if hooking fails, the code falls through to the normal path.
        if (recordStart(ctx, thre) && hookHandler(true)) // 如果异常，使用严格策略
            return true;

        // Non-strict path for the second quick start in a row, where the count is 2 but not yet
        // past threshold 2.
        if (!sDisabledOne && sFailCount == 2 && hookHandler(false)) // 如果启动失败，使用正常策略
            return true;

        // Reached only when no hook was installed; the delayed task marks this launch as survived.
        scheduleFix(ctx);

        Recovery.onNormalStart(ctx);

        return false;
    }

    public static void setProvider(DeviceInfo provider) {
        sProvider = provider;
    }

    /**
     * Hands the callback the settings saved in urgent_settings, or null when disabled or without a
     * files dir; the callback runs synchronously on the caller's thread.
     */
    public static void loadSettings(final Context ctx, final SettingsManager.SettingsCallback cb) {
        if (sDisabled || getSettingsDir(ctx) == null) {
            cb.onSettingsReceived(null);
            return;
        }

        String settings = FileStore.read(ctx, "urgent_settings");
        HttpUtils.logDebug("settings response 从本地get成功:\n" + settings);
        cb.onSettingsReceived(settings);

        // A non-empty file is deleted in the background after being delivered, so each saved
        // settings payload is handed out once.
        if (!TextUtils.isEmpty(settings)) {
            // 读取后删除配置
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    FileStore.delete(new File(getSettingsDir(ctx) + "urgent_settings"));
                }
            });
        }
    }

    /**
     * Returns true when this start pushes the consecutive count past thre. Example with thre 2 on
     * API 22+: starts at 0 s, 4 s and 8 s give counts 1, 2 and 3, so the third returns true and
     * stores 0, while a start 15 s after the previous one stores 1.
     */
    private static boolean recordStart(Context ctx, int thre) {
        if (sDisabled)
            return false;
        long current = System.currentTimeMillis();

        int count;
        if (current - sLastStart < CHECK_DELAY_MS) {
            count = sFailCount + 1;
        } else {
            count = 1;
        }
        // Storing 0 instead of the over-threshold count makes the next quick start begin a new
        // round at 1.
        sFailCount = count > thre ? 0 : count; // 超过阈值时重置
        sLastStart = current; // 保存上次启动时间
        // Saved before any hook is set, so the count survives if this launch fails too.
        saveStartupState(ctx);

        HttpUtils.logDebug("FailCount: " + sFailCount + ", sLastStart: " + sLastStart);

        return count > thre;
    }

    /**
     * Reads ActivityThread.currentActivityThread().mH by reflection and sets its
     * Handler.mCallback, passing strict on to onComponentStart; any reflection failure returns
     * false so checkStartup falls back to the next path.
     */
    private static boolean hookHandler(final boolean strict) {
        try {
            // 反射拿到ActivityThread
            Class activityThreadClass = ClassLoaderHelper.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
            // 拿到mH
            Field mhField = activityThreadClass.getDeclaredField("mH");
            mhField.setAccessible(true);
            Object mH = mhField.get(activityThread);

            Field callField = Handler.class.getDeclaredField("mCallback");
            callField.setAccessible(true);
            callField.set(mH, new Handler.Callback() {

                // Counts messages seen; the callback inspects at most the first two and ignores
                // everything after.
                int startCount = 0;

                @Override
                public boolean handleMessage(Message msg) {
                    if (startCount < 2) {
                        startCount++;
                        int isActivity = classifyMessage(msg);
                        HttpUtils.logDebug("hasComponentStart=" + startCount + ", msg.wat=" + msg.what + ",isActivity=" + isActivity);
                        // A classified message decides at once, and setting startCount to 2 stops
                        // further checks. Example: an unclassified first message followed by what
                        // 113 gives -1, so onComponentStart(false, strict). Two unclassified
                        // messages in a row are treated as a non-activity start.
                        if (isActivity != 0) {
                            onComponentStart(isActivity == 1, strict);
                            startCount = 2;
                        } else if (startCount == 2) {
                            onComponentStart(false, strict);
                        }
                    }
                    // Returning false lets mH handle every message as usual; the callback only
                    // observes.
                    return false;
                }
            });
            return true;
        } catch (Throwable th) {
            HttpUtils.logDebug("doProxy Throwable" + th.getMessage());
            return false;
        }
    }

    /**
     * Posts to the main looper, then moves the work to the AsyncTask pool, so the file I/O and
     * provider calls run off the main thread after CHECK_DELAY_MS.
     */
    private static void scheduleFix(final Context ctx) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A launch still alive after the delay is not a failed start, so the next
                        // quick restart counts from 1.
                        sFailCount = 0; // 延迟后重置失败计数
                        saveStartupState(ctx);

                        if (sProvider != null) {
                            boolean saved = false;
                            // Asks the provider only for values not already cached or stored in
                            // urgent_delay_config, and rewrites the file only if one of them
                            // became non-empty.
                            if (TextUtils.isEmpty(getDid(ctx))) {
                                sDid = sProvider.getDid();
                                if (!TextUtils.isEmpty(sDid)) {
                                    saved = true;
                                }
                            }
                            if (TextUtils.isEmpty(getChannel(ctx))) {
                                sChannel = sProvider.getChannel();
                                if (!TextUtils.isEmpty(sChannel)) {
                                    saved = true;
                                }
                            }
                            if (saved) { // 获取到did或channel后保存
                                saveDelayConfig(ctx);
                            }
                        }
                    }
                });
            }
        }, CHECK_DELAY_MS);
    }

    /**
     * Returns 1 for an activity start, -1 for another recognised component message and 0 when the
     * message does not decide. For what 159, a ClientTransaction whose lifecycle request is a
     * ResumeActivityItem counts as an activity; a null request gives 0, and any other object or
     * reflection error gives -1.
     */
    static int classifyMessage(Message msg) {
        if (msg.what == 100)
            return 1;
        if (msg.what == 113 || msg.what == 114 || msg.what == 133)
            return -1;
        // 消息分发到ClientTransaction时，还需要检测state是不是resume
        if (msg.what == 159) {
            try {
                Class<?> trans = ClassLoaderHelper.forName("android.app.servertransaction.ClientTransaction");
                if (trans.isInstance(msg.obj)) {
                    // 获取生命周期请求
                    Method getLifecycleStateRequest = trans.getDeclaredMethod("getLifecycleStateRequest");
                    getLifecycleStateRequest.setAccessible(true);
                    Object state = getLifecycleStateRequest.invoke(msg.obj);
                    if (state == null) {
                        return 0;
                    }
                    // 其实只要对应ON_RESUME状态即可
                    Class<?> resume = ClassLoaderHelper.forName("android.app.servertransaction.ResumeActivityItem");
                    return resume.isInstance(state) ? 1 : -1;
                }
            } catch (Throwable ignored) {
            }
            return -1;
        }
        return 0;
    }

    /**
     * In the non-strict path sFailCount is 2, so every call ends in fixWithReason("one_crash"); in
     * the strict path recordStart left it at 0, so an activity start opens UrgentActivity and any
     * other start uses "main_background".
     */
    static void onComponentStart(boolean isActivity, boolean strict) {
        HttpUtils.logDebug("onComponentStart: isActivity = " + isActivity);
        if (sFailCount == 2 && !strict) {
            fixWithReason("one_crash");
        } else if (isActivity) {
            // 如果拦截到了activity就弹出UrgentActivity
            Intent intent = new Intent(sProvider.getContext(), UrgentActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The current process is killed right after the start request, so the launch that was
            // under way goes no further.
            sProvider.getContext().startActivity(intent);
            // kill掉当前进程
            Process.killProcess(Process.myPid());
        } else {
            fixWithReason("main_background");
        }
    }

    /**
     * Tries the settings fetch on the calling thread first; if NetworkOnMainThreadException is
     * still thrown, the fetch is redone on the AsyncTask pool, and other exceptions are dropped.
     * onUrgentFixDone runs right after in every case, so in the background case it can come before
     * the fetch completes.
     */
    private static void fixWithReason(final String reason) {
        try {
            HttpUtils.allowNetworkOnMainThread();
            UrgentManager.fetchSettings(sProvider.getContext(), reason, null);
        } catch (NetworkOnMainThreadException e) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    UrgentManager.fetchSettings(sProvider.getContext(), reason, null);
                }
            });
        } catch (Exception e) {
        }

        HttpUtils.logDebug("invoke onUrgentFixDone");

        sProvider.onUrgentFixDone();
    }

    /**
     * Read or parse failures leave sDid and sChannel as they were; missing keys become empty
     * strings.
     */
    private static void loadDelayConfig(Context ctx) {
        try {
            String str = FileStore.read(ctx, "urgent_delay_config");
            JSONObject set = new JSONObject(str);
            sDid = set.optString("did", "");
            sChannel = set.optString("channel", "");
        } catch (Exception e) {

        }
    }

    /**
     * Goes through getDid and getChannel, so a value still empty in memory is first reloaded from
     * the file.
     */
    static void saveDelayConfig(Context ctx) {
        try {
            JSONObject config = new JSONObject();
            config.put("did", getDid(ctx));
            config.put("channel", getChannel(ctx));
            FileStore.write(ctx, "urgent_delay_config", config.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * A missing or unreadable startup.json leaves the fields unchanged; missing keys default to 0
     * or false.
     */
    private static void loadStartupState(Context ctx) {
        try {
            String str = FileStore.read(ctx, "startup.json");
            JSONObject set = new JSONObject(str);
            sLastStart = set.optLong("LastStart", 0);
            sFailCount = set.optInt("FailCount", 0);
            sDisabled = set.optBoolean("disabled", false);
            sDisabledOne = set.optBoolean("disabled_one", false);
        } catch (Exception e) {
        }
    }

    /**
     * Writes all four persisted fields together; write errors are ignored.
     */
    static void saveStartupState(Context ctx) {
        try {
            JSONObject startup = new JSONObject();
            startup.put("LastStart", sLastStart);
            startup.put("FailCount", sFailCount);
            startup.put("disabled", sDisabled);
            startup.put("disabled_one", sDisabledOne);
            FileStore.write(ctx, "startup.json", startup.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null without caching when the context has no files directory, so a later call tries
     * again.
     */
    static String getSettingsDir(Context ctx) {
        if (TextUtils.isEmpty(sFilesDir)) {
            File fils = ctx.getFilesDir();
            if (fils == null)
                return null;
            sFilesDir = fils.getAbsolutePath() + File.separator;
        }
        return sFilesDir;
    }

    /**
     * Reads the file only while the cached value is empty; the result can still be null or empty.
     */
    static String getDid(Context ctx) {
        if (TextUtils.isEmpty(sDid)) {
            loadDelayConfig(ctx);
        }
        return sDid;
    }

    /**
     * Same lazy load as getDid, for the channel.
     */
    static String getChannel(Context ctx) {
        if (TextUtils.isEmpty(sChannel)) {
            loadDelayConfig(ctx);
        }
        return sChannel;
    }
}
