/* Stand-in for the outside SDK class com.ss.android.common.applog.TeaConfig (the settings TeaAgent.init starts the logger with); only the members this project calls. */
package com.ss.android.common.applog;

import android.content.Context;

import com.ss.android.common.AppContext;

public final class TeaConfig {
    final Context context;
    final boolean autoActive;
    final UrlConfig urlConfig;
    final AppContext appContext;
    final AppLog.ILogEncryptConfig encryptConfig;

    TeaConfig(Context context, boolean autoActive, UrlConfig urlConfig, AppContext appContext,
              AppLog.ILogEncryptConfig encryptConfig) {
        this.context = context;
        this.autoActive = autoActive;
        this.urlConfig = urlConfig;
        this.appContext = appContext;
        this.encryptConfig = encryptConfig;
    }
}
