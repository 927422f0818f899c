/* Stand-in for the outside SDK class com.ss.android.deviceregister.base.RegistrationHeaderHelper (registration header values); only the members this project calls. */
package com.ss.android.deviceregister.base;

import com.ss.android.common.applog.AppLog;

public final class RegistrationHeaderHelper {
    private RegistrationHeaderHelper() {
    }

    public static int getAppId() {
        return AppLog.getAppId();
    }
}
