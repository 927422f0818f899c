/* Stand-in for the outside SDK class com.bytedance.ttnet.TTNetInit (starts the network stack: here it records the depend and hooks, as there is no native stack); only the members this project calls. */
package com.bytedance.ttnet;

import android.content.Context;

import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.ttnet.http.HttpRequestInfo;

public final class TTNetInit {
    private static volatile ITTNetDepend depend;
    private static volatile Context appContext;
    private static volatile boolean initialized;

    private TTNetInit() {
    }

    public static void setTTNetDepend(ITTNetDepend ttNetDepend) {
        depend = ttNetDepend;
    }

    public static void tryInitTTNet(Context context, Context applicationContext,
                                    NetworkParams.ApiProcessHook<HttpRequestInfo> apiProcessHook,
                                    NetworkParams.MonitorProcessHook<HttpRequestInfo> monitorProcessHook,
                                    Object extra, boolean flag) {
        tryInitTTNet(context, applicationContext, apiProcessHook, monitorProcessHook, extra, flag, false);
    }

    /** Installs the hooks into NetworkParams and marks the stack initialised; extra and the flags are not used. */
    public static void tryInitTTNet(Context context, Context applicationContext,
                                    NetworkParams.ApiProcessHook<HttpRequestInfo> apiProcessHook,
                                    NetworkParams.MonitorProcessHook<HttpRequestInfo> monitorProcessHook,
                                    Object extra, boolean flag, boolean flag2) {
        appContext = applicationContext != null ? applicationContext : context;
        if (apiProcessHook != null) {
            NetworkParams.setApiProcessHook(apiProcessHook);
        }
        if (monitorProcessHook != null) {
            NetworkParams.setMonitorProcessHook(monitorProcessHook);
        }
        initialized = true;
    }
}
