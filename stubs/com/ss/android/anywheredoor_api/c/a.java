/* Stand-in for the outside SDK class com.ss.android.anywheredoor_api.c.a (app info shown by the debug tool); only the members this project calls. */
package com.ss.android.anywheredoor_api.c;

public class a {
    public final String appId;
    public final String field2;
    public final String deviceId;
    public final String versionName;
    public final String deviceModel;
    public final String osVersion;
    public final String field7;
    public final boolean networkEnabled;

    public a(String appId, String field2, String deviceId, String versionName, String deviceModel,
             String osVersion, String field7, boolean networkEnabled) {
        this.appId = appId;
        this.field2 = field2;
        this.deviceId = deviceId;
        this.versionName = versionName;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.field7 = field7;
        this.networkEnabled = networkEnabled;
    }
}
