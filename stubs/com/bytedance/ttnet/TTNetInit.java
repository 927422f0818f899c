/* Stand-in for the outside SDK class com.bytedance.ttnet.TTNetInit (starts the network stack: here it installs the hooks, as there is no native stack); only the members this project calls. */
package com.bytedance.ttnet;

import android.content.Context;

import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.ttnet.http.HttpRequestInfo;

public final class TTNetInit {
    private TTNetInit() {
    }

    /** The depend serves the native stack, which this stand-in does not have. */
    public static void setTTNetDepend(ITTNetDepend ttNetDepend) {
    }

    public static void tryInitTTNet(Context context, Context applicationContext,
                                    NetworkParams.ApiProcessHook<HttpRequestInfo> apiProcessHook,
                                    NetworkParams.MonitorProcessHook<HttpRequestInfo> monitorProcessHook,
                                    Object extra, boolean flag) {
        tryInitTTNet(context, applicationContext, apiProcessHook, monitorProcessHook, extra, flag, false);
    }

    /** Installs the hooks into NetworkParams; the contexts, extra and the flags are not used. */
    public static void tryInitTTNet(Context context, Context applicationContext,
                                    NetworkParams.ApiProcessHook<HttpRequestInfo> apiProcessHook,
                                    NetworkParams.MonitorProcessHook<HttpRequestInfo> monitorProcessHook,
                                    Object extra, boolean flag, boolean flag2) {
        if (apiProcessHook != null) {
            NetworkParams.setApiProcessHook(apiProcessHook);
        }
        if (monitorProcessHook != null) {
            NetworkParams.setMonitorProcessHook(monitorProcessHook);
        }
    }
}
