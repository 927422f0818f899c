/* Stand-in for the outside SDK interface com.ss.android.common.AppContext (app info the logging SDK reads from the app object); only the members this project implements. */
package com.ss.android.common;

import android.content.Context;

public interface AppContext {
    String getStringAppName();

    String getAppName();

    String getVersion();

    String getFeedbackAppKey();

    String getChannel();

    String getTweakedChannel();

    int getVersionCode();

    Context getContext();

    int getUpdateVersionCode();

    int getManifestVersionCode();

    String getManifestVersion();

    int getAid();

    String getAbVersion();

    String getAbClient();

    String getAbFeature();

    String getAbGroup();

    long getAbFlag();

    // No getDeviceId() here: every implementor is an android Context, whose getDeviceId() returns int.

    /** Overridden by the application class only; the service-side implementor does not, so it has a body. */
    @Deprecated
    default String getDeviceId_2() {
        return null;
    }
}
