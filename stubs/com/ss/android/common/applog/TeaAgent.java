/* Stand-in for the outside SDK class com.ss.android.common.applog.TeaAgent (facade that starts the logger and reads its ids); only the members this project calls. */
package com.ss.android.common.applog;

public final class TeaAgent {
    private TeaAgent() {
    }

    public static void init(TeaConfig config) {
        if (config == null) {
            return;
        }
        if (config.appContext != null) {
            AppLog.setAppContext(config.appContext);
        }
        if (config.encryptConfig != null) {
            AppLog.setLogEncryptConfig(config.encryptConfig);
        }
        AppLog.init(config.context, false, config.urlConfig);
    }

    public static String getServerDeviceId() {
        return AppLog.getServerDeviceId();
    }

    public static String getInstallId() {
        return AppLog.getInstallId();
    }
}
