/* Stand-in for the outside SDK class com.bytedance.mobsec.metasec.ml.MSManager (the security SDK's per-app manager); only the members this project calls. It records what it is given; reports are only logged. */
package com.bytedance.mobsec.metasec.ml;

import android.util.Log;

public class MSManager {
    private final String aid;
    private volatile String deviceId;
    private volatile String installId;
    private volatile String sessionId;
    private volatile int collectMode;

    MSManager(MSConfig config) {
        aid = config.aid;
        deviceId = config.deviceId;
        installId = config.installId;
        sessionId = config.sessionId;
    }

    public void report(String scene) {
        Log.d("MSManager", "report " + scene + " (aid " + aid + ")");
    }

    public void setCollectMode(int mode) {
        collectMode = mode;
    }

    public void setDeviceID(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setInstallID(String installId) {
        this.installId = installId;
    }

    public void setSessionID(String sessionId) {
        this.sessionId = sessionId;
    }
}
