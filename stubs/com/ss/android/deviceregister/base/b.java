/* Stand-in for the outside SDK class com.ss.android.deviceregister.base.b (names of the device-register prefs files); only the members this project calls. */
package com.ss.android.deviceregister.base;

public final class b {
    private b() {
    }

    /** Prefs file holding "device_id", "install_id" and "app_track"; the host shell reads the same name. */
    public static String a() {
        return "applog_stats";
    }

    /** Prefs file for other device-register values. */
    public static String c() {
        return "device_register_extra";
    }
}
