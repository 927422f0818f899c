/* Stand-in for the outside SDK class com.bytedance.network.interceptor.b (network interceptor module entry; a(Context, boolean) sets it up, b() starts it): it records what it is given; only the members this project calls. */
package com.bytedance.network.interceptor;

import android.content.Context;

public final class b {
    private static final b INSTANCE = new b();

    private volatile Context context;
    private volatile boolean mainProcess;
    private volatile boolean started;

    private b() {
    }

    public static b a() {
        return INSTANCE;
    }

    public void a(Context context, boolean isMainProcess) {
        this.context = context;
        this.mainProcess = isMainProcess;
    }

    public void b() {
        started = true;
    }
}
