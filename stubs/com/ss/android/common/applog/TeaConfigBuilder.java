/* Stand-in for the outside SDK class com.ss.android.common.applog.TeaConfigBuilder (builds a TeaConfig); only the members this project calls. */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.AppContext;

/**
 * Holds the create arguments and an optional encrypt config, and copies them into a new TeaConfig
 * on each build.
 */
public final class TeaConfigBuilder {
    private final Context context;
    private final boolean autoActive;
    private final UrlConfig urlConfig;
    private final AppContext appContext;
    private AppLog.ILogEncryptConfig encryptConfig;

    private TeaConfigBuilder(Context context, boolean autoActive, UrlConfig urlConfig, AppContext appContext) {
        this.context = context;
        this.autoActive = autoActive;
        this.urlConfig = urlConfig;
        this.appContext = appContext;
    }

    public static TeaConfigBuilder create(Context context, boolean autoActive, UrlConfig urlConfig,
                                          AppContext appContext) {
        return new TeaConfigBuilder(context, autoActive, urlConfig, appContext);
    }

    public TeaConfigBuilder setEncryptConfig(AppLog.ILogEncryptConfig config) {
        this.encryptConfig = config;
        return this;
    }

    public TeaConfig build() {
        return new TeaConfig(context, autoActive, urlConfig, appContext, encryptConfig);
    }
}
