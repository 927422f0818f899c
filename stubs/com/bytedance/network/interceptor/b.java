/* Stand-in for the outside SDK class com.bytedance.network.interceptor.b (network interceptor module entry; a(Context, boolean) sets it up, b() starts it): this stand-in intercepts nothing, so both do nothing; only the members this project calls. */
package com.bytedance.network.interceptor;

import android.content.Context;

public final class b {
    private static final b INSTANCE = new b();

    private b() {
    }

    public static b a() {
        return INSTANCE;
    }

    public void a(Context context, boolean isMainProcess) {
    }

    public void b() {
    }
}
