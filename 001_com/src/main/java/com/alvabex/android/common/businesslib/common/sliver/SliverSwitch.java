package com.alvabex.android.common.businesslib.common.sliver;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;

/**
 * Whether the Sliver stack tracer runs (the fastTraceEnabled setting). The first launch-trace call
 * comes from the application's constructor, before any context can read the settings: the tracer
 * stays off there.
 */
public class SliverSwitch {

    public static boolean isEnabled() {
        return MainThreadHandler.getAppContext() != null
                && AppSettings.getInstance().fastTraceEnabled.enable();
    }
}
