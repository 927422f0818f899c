/* Stand-in for the outside SDK class com.bytedance.apm.Apm (the performance monitor's entry point); only the members this project calls. */
package com.bytedance.apm;

import android.content.Context;
import android.util.Log;

import com.bytedance.apm.config.ApmStartConfig;
import com.bytedance.apm.config.b;

public class Apm {
    private static final Apm INSTANCE = new Apm();

    private volatile b initConfig;
    private volatile ApmStartConfig startConfig;

    private Apm() {
    }

    public static Apm getInstance() {
        return INSTANCE;
    }

    /** Records the init config; nothing is collected by this stand-in. */
    public void init(Context context, b config) {
        initConfig = config;
        if (context != null) {
            ApmContext.setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        Log.d("Apm", "init");
    }

    /** Records the start config and exposes its params as the query params of ApmContext. */
    public void start(ApmStartConfig config) {
        startConfig = config;
        if (config != null) {
            ApmContext.setQueryParams(config.getParams());
        }
        Log.d("Apm", "start");
    }
}
