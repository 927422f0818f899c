/* Stand-in for the outside SDK class com.ss.android.common.applog.AppLog (event logger: ids, common params, header, hooks); only the members this project calls. Events are kept in memory and batched on its worker thread, logged, never uploaded. */
package com.ss.android.common.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.ss.android.common.AppContext;
import com.ss.android.deviceregister.base.b;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the logger's settings in static fields, and reads its ids only from the device-register
 * prefs. Common params are built from the AppContext, those ids and Build fields. Events queue in
 * memory, capped at 500 with the oldest dropped first. activeUser opens at most one session and
 * schedules flush every 60 seconds on a HandlerThread started on first use. flush hands the queued
 * events to the session hook as one batch, and onQuit flushes, closes the session and reports its
 * duration in seconds.
 */
public class AppLog {
    private static final String TAG = "AppLog";
    private static final int MAX_PENDING = 500;
    private static final long BATCH_INTERVAL_MS = 60 * 1000L;

    public interface ConfigUpdateListener {
        void onConfigUpdate();

        void onRemoteConfigUpdate(boolean sync);
    }

    public interface ILogSessionHook {
        void onLogSessionStart(long sessionNumber);

        void onLogSessionBatchEvent(long sessionNumber, String sessionName, JSONObject event);

        void onLogSessionTerminate(long sessionNumber, String sessionName, JSONObject event);
    }

    public interface ILogEncryptConfig {
        boolean getEncryptSwitch();

        boolean getEventV3Switch();

        boolean getRecoverySwitch();
    }

    private static volatile Context sContext;
    private static volatile AppContext sAppContext;
    private static volatile int sAppId;
    private static volatile String sAbSDKVersion;
    private static volatile String sReleaseBuild;
    private static volatile String sCustomVersion;
    private static final Bundle sCustomHeader = new Bundle();
    private static volatile boolean sAbortPackMiscIfException;
    private static volatile boolean sExtendCursorWindowIfOverflow;
    private static volatile boolean sNotRequestSender;
    private static volatile Object sLogger;
    private static volatile long sWaitDidMs;
    private static volatile UrlConfig sUrlConfig;
    private static volatile ILogSessionHook sSessionHook;
    private static volatile ConfigUpdateListener sConfigUpdateListener;
    private static volatile ILogEncryptConfig sEncryptConfig;
    private static volatile AliYunUUIDHandler sAliYunHandler;
    private static final AtomicInteger sAppCount = new AtomicInteger();
    private static final List<JSONObject> sPending = new ArrayList<>();
    private static volatile boolean sInited;
    private static long sSessionNumber;
    private static String sSessionName;
    private static long sSessionStart;
    private static Handler sWorker;
    private static final Runnable sBatchTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    private AppLog() {
    }

    // ---- setup ----

    public static void init(Context context, boolean flag, UrlConfig urlConfig) {
        if (context != null) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
        sUrlConfig = urlConfig;
        sInited = true;
        Log.i(TAG, "init url=" + urlConfig + " did=" + getServerDeviceId() + " iid=" + getInstallId());
        // No server here: the only ids are the stored ones. Listeners hear of an update only when one exists.
        ConfigUpdateListener l = sConfigUpdateListener;
        if (l != null && !TextUtils.isEmpty(getServerDeviceId())) {
            l.onConfigUpdate();
        }
    }

    public static void setAppContext(AppContext appContext) {
        sAppContext = appContext;
        // The app's context from each start on: a test JVM starts a new app for every test.
        if (appContext != null) {
            sContext = appContext.getContext();
        }
    }

    public static void setAppId(int appId) {
        sAppId = appId;
    }

    public static int getAppId() {
        if (sAppId > 0) {
            return sAppId;
        }
        AppContext ac = sAppContext;
        return ac != null ? ac.getAid() : 0;
    }

    public static void addAppCount() {
        sAppCount.incrementAndGet();
    }

    public static void setReleaseBuild(String releaseBuild) {
        sReleaseBuild = releaseBuild;
    }

    public static void setAliYunHanlder(AliYunUUIDHandler handler) {
        sAliYunHandler = handler;
    }

    public static void setCustomerHeader(Bundle header) {
        synchronized (sCustomHeader) {
            sCustomHeader.clear();
            if (header != null) {
                sCustomHeader.putAll(header);
            }
        }
    }

    public static void setAbortPackMiscIfException(boolean enable) {
        sAbortPackMiscIfException = enable;
    }

    public static void setExtendCursorWindowIfOverflow(boolean enable) {
        sExtendCursorWindowIfOverflow = enable;
    }

    /** Any logger object; kept only. */
    public static void setLogger(Object logger) {
        sLogger = logger;
    }

    public static void setWaitDid(long waitMs) {
        sWaitDidMs = waitMs;
    }

    public static void setIsNotRequestSender(boolean notSender) {
        sNotRequestSender = notSender;
    }

    public static void setSessionHook(ILogSessionHook hook) {
        sSessionHook = hook;
    }

    public static void setConfigUpdateListener(ConfigUpdateListener listener) {
        sConfigUpdateListener = listener;
    }

    public static void setLogEncryptConfig(ILogEncryptConfig config) {
        sEncryptConfig = config;
    }

    public static void setAbSDKVersion(String version) {
        sAbSDKVersion = version;
    }

    public static String getAbSDKVersion() {
        return sAbSDKVersion;
    }

    public static String getCustomVersion() {
        return sCustomVersion;
    }

    /** Stores the track in the device-register prefs under "app_track". */
    public static void setAppTrack(JSONObject track) {
        SharedPreferences sp = prefs();
        if (sp != null && track != null) {
            sp.edit().putString("app_track", track.toString()).apply();
        }
    }

    // ---- ids (stored values only; no registration service here) ----

    public static String getServerDeviceId() {
        return stored("device_id");
    }

    public static String getInstallId() {
        return stored("install_id");
    }

    public static String getClientId() {
        return stored("clientudid");
    }

    public static String getUserId() {
        return stored("user_id");
    }

    /** Returns at once: with no registration service there is nothing to wait for. */
    public static void tryWaitDeviceInit() {
    }

    public static void getSSIDs(Map<String, String> out) {
        if (out == null) {
            return;
        }
        putIfNotEmpty(out, "device_id", getServerDeviceId());
        putIfNotEmpty(out, "install_id", getInstallId());
        putIfNotEmpty(out, "clientudid", getClientId());
        putIfNotEmpty(out, "user_id", getUserId());
    }

    // ---- common params ----

    /** Appends the common params that the url does not already carry. The flag is accepted and not used. */
    public static String addCommonParams(String url, boolean flag) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url);
        boolean hasQuery = url.indexOf('?') >= 0;
        for (Map.Entry<String, String> e : commonParams().entrySet()) {
            String key = e.getKey();
            if (url.contains("?" + key + "=") || url.contains("&" + key + "=")) {
                continue;
            }
            sb.append(hasQuery ? '&' : '?');
            hasQuery = true;
            sb.append(encode(key)).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    static Map<String, String> commonParams() {
        Map<String, String> m = new LinkedHashMap<>();
        AppContext ac = sAppContext;
        int aid = getAppId();
        if (aid > 0) {
            m.put("aid", String.valueOf(aid));
        }
        if (ac != null) {
            putIfNotEmpty(m, "app_name", ac.getAppName());
            putIfNotEmpty(m, "channel", ac.getChannel());
            putIfNotEmpty(m, "version_name", ac.getVersion());
            m.put("version_code", String.valueOf(ac.getVersionCode()));
            m.put("update_version_code", String.valueOf(ac.getUpdateVersionCode()));
            m.put("manifest_version_code", String.valueOf(ac.getManifestVersionCode()));
        }
        putIfNotEmpty(m, "device_id", getServerDeviceId());
        putIfNotEmpty(m, "iid", getInstallId());
        putIfNotEmpty(m, "ab_version", sAbSDKVersion);
        putIfNotEmpty(m, "release_build", sReleaseBuild);
        m.put("device_platform", "android");
        m.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
        putIfNotEmpty(m, "os_version", Build.VERSION.RELEASE);
        putIfNotEmpty(m, "device_type", Build.MODEL);
        putIfNotEmpty(m, "device_brand", Build.BRAND);
        return m;
    }

    static Context context() {
        Context c = sContext;
        return c != null ? c : currentApplication();
    }

    // ---- events and sessions ----

    public static void onEvent(Context context, String category, String tag, String label, long value,
                               long extValue, JSONObject extJson) {
        JSONObject ev = new JSONObject();
        try {
            ev.put("category", category);
            ev.put("tag", tag);
            if (label != null) {
                ev.put("label", label);
            }
            ev.put("value", value);
            ev.put("ext_value", extValue);
            if (extJson != null) {
                ev.put("params", extJson);
            }
            ev.put("ts", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        synchronized (sPending) {
            if (sPending.size() >= MAX_PENDING) {
                sPending.remove(0);
            }
            sPending.add(ev);
        }
        Log.d(TAG, "event " + ev);
    }

    public static void onActivityCreate(Context context) {
        Log.d(TAG, "activity created: " + context);
    }

    /**
     * Starts a session when none is open and tells the session hook; its batches follow every
     * BATCH_INTERVAL_MS. Session numbers go on across starts (device-register prefs).
     */
    public static void activeUser(Context context) {
        long number;
        synchronized (AppLog.class) {
            if (sSessionName != null) {
                return;
            }
            SharedPreferences sp = prefs();
            number = Math.max(sSessionNumber, sp == null ? 0 : sp.getLong("session_number", 0)) + 1;
            sSessionNumber = number;
            if (sp != null) {
                sp.edit().putLong("session_number", number).apply();
            }
            sSessionName = UUID.randomUUID().toString();
            sSessionStart = System.currentTimeMillis();
            worker().postDelayed(sBatchTask, BATCH_INTERVAL_MS);
        }
        Log.d(TAG, "session start " + number);
        ILogSessionHook hook = sSessionHook;
        if (hook != null) {
            hook.onLogSessionStart(number);
        }
    }

    /**
     * Packs the pending events into one batch of the open session; on the worker thread the
     * session hook adds to it, then it is logged and dropped. With no session the events are dropped.
     */
    public static void flush() {
        final List<JSONObject> batch;
        synchronized (sPending) {
            batch = new ArrayList<>(sPending);
            sPending.clear();
        }
        final long number;
        final String name;
        synchronized (AppLog.class) {
            number = sSessionNumber;
            name = sSessionName;
            worker().removeCallbacks(sBatchTask);
            if (name != null) {
                worker().postDelayed(sBatchTask, BATCH_INTERVAL_MS);
            }
        }
        Log.d(TAG, "flush " + batch.size() + " events");
        if (name == null) {
            return;
        }
        worker().post(new Runnable() {
            @Override
            public void run() {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", new JSONArray(batch));
                } catch (Exception ignored) {
                }
                ILogSessionHook hook = sSessionHook;
                if (hook != null) {
                    hook.onLogSessionBatchEvent(number, name, event);
                }
                Log.d(TAG, "batch " + event);
            }
        });
    }

    /** Flushes and closes the open session, if any. */
    public static void onQuit() {
        flush();
        long number;
        String name;
        long start;
        synchronized (AppLog.class) {
            number = sSessionNumber;
            name = sSessionName;
            start = sSessionStart;
            sSessionName = null;
            worker().removeCallbacks(sBatchTask);
        }
        if (name == null) {
            return;
        }
        ILogSessionHook hook = sSessionHook;
        if (hook != null) {
            JSONObject event = new JSONObject();
            try {
                event.put("duration", (System.currentTimeMillis() - start) / 1000);
            } catch (Exception ignored) {
            }
            hook.onLogSessionTerminate(number, name, event);
        }
    }

    // ---- helpers ----

    private static synchronized Handler worker() {
        if (sWorker == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            sWorker = new Handler(thread.getLooper());
        }
        return sWorker;
    }

    private static SharedPreferences prefs() {
        Context c = sContext;
        if (c == null) {
            c = currentApplication();
        }
        if (c == null) {
            return null;
        }
        try {
            return c.getSharedPreferences(b.a(), Context.MODE_PRIVATE);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Context currentApplication() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            return (Context) at.getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String stored(String key) {
        SharedPreferences sp = prefs();
        return sp == null ? "" : sp.getString(key, "");
    }

    private static void putIfNotEmpty(Map<String, String> m, String k, String v) {
        if (!TextUtils.isEmpty(v)) {
            m.put(k, v);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
