/* Stand-in for the outside SDK interface com.bytedance.frameworks.baselib.network.http.cronet.ICronetDepend (app identity the native stack would ask for; there is no such stack here); only the members this project overrides. */
package com.bytedance.frameworks.baselib.network.http.cronet;

public interface ICronetDepend {
    void sendAppMonitorEvent(String json, String logType);

    boolean loggerDebug();

    String getIId();

    String getDeviceId();

    String getUserId();

    String getAppId();

    String getAppName();

    String getChannel();

    String getVersionCode();

    String getVersionName();

    String getUpdateVersionCode();

    String getManifestVersionCode();

    String getAbVersion();

    String getAbClient();

    String getAbFlag();

    String getAbFeature();

    String getUUID();

    String getOpenUdid();

    String getBypassBOEJSON();

    String getGetDomainDefaultJSON();
}
