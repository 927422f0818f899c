/*
 * Gates monitoring entry points on AppSettings switches. Each static method either calls
 * Sedna.invokeOriginal or returns without it, depending on the forbid flags. getFrameCallback
 * returns a shared no-op HookFrameCallback instead of the original result when perf-manager
 * monitoring is forbidden.
 */
package com.alvabex.android.tv.hook;

import android.content.Context;

import com.bytedance.apm.internal.ApmDelegate;
import com.bytedance.apm.perf.c_2;
import com.bytedance.monitor.collector.d;
import com.bytedance.monitor.collector.e;
import com.bytedance.monitor.collector.f;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.sedna.Sedna;

import org.json.JSONObject;

public class ApmHookHelper {
    /**
     * This field is created lazily on the first forbidden getFrameCallback call and reused
     * afterward.
     */
    public static HookFrameCallback callback;

    public static void sendLog(final String srcCategory, final String event, final JSONObject params,
                               final boolean emptyStack, final boolean featureStack, final boolean forceSend) {
        // An empty-stack send always goes through, whatever the settings are. Any other send
        // happens only while forbidSaveUnsampleMonitorV2 is off, and is otherwise dropped.
        if (emptyStack) {
            Sedna.invokeOriginal();
            return;
        }

        if (!AppSettings.getInstance().forbidSaveUnsampleMonitorV2.enable()) {
            Sedna.invokeOriginal();
        }
    }

    public static void startDispatchMonitor(d piper) {
        if (!AppSettings.getInstance().forbidPerfManagerMonitorV2.enable()) {
            Sedna.invokeOriginal();
        }
    }

    public static void init(f collector, Context context, e appInfo) {
        if (AppSettings.getInstance().forbidPerfManagerMonitorV2.enable()) {
            return;
        }

        Sedna.invokeOriginal();
    }

    public static void start(f collector) {
        if (AppSettings.getInstance().forbidPerfManagerMonitorV2.enable()) {
            return;
        }

        Sedna.invokeOriginal();
    }

    public static d.a_2 getFrameCallback(f collector) {
        if (AppSettings.getInstance().forbidPerfManagerMonitorV2.enable()) {
            if (callback == null) {
                callback = new HookFrameCallback();
            }
            return callback;
        }

        // The original's result is cast to d.a_2, so the callback type stays the same whichever
        // branch runs.
        return (d.a_2) Sedna.invokeOriginal();
    }

    public static void onStart(c_2 plugin) {
        // With forbidUnsampleCollectV2 off the start always proceeds. With it on, the start is
        // skipped only when ApmDelegate.a().l() is true and the check with "cpu" returns false.
        // Every other case proceeds.
        if (!AppSettings.getInstance().forbidUnsampleCollectV2.enable()) {
            Sedna.invokeOriginal();
            return;
        }

        if (ApmDelegate.a().l()) {
            if (!com.bytedance.apm.l.c.d("cpu")) {
                return;
            }
        }

        Sedna.invokeOriginal();
    }
}
