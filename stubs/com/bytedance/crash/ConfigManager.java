/* Stand-in for the crash SDK's upload-URL config returned by Npth.getConfigManager(); only the members this project calls. */
package com.bytedance.crash;

public class ConfigManager {
    private volatile String alogUploadUrl;
    private volatile String javaCrashUploadUrl;
    private volatile String launchCrashUrl;
    private volatile String nativeCrashUrl;

    public void setAlogUploadUrl(String url) {
        alogUploadUrl = url;
    }

    public void setJavaCrashUploadUrl(String url) {
        javaCrashUploadUrl = url;
    }

    public void setLaunchCrashUrl(String url) {
        launchCrashUrl = url;
    }

    public void setNativeCrashUrl(String url) {
        nativeCrashUrl = url;
    }

    public String getAlogUploadUrl() {
        return alogUploadUrl;
    }

    public String getJavaCrashUploadUrl() {
        return javaCrashUploadUrl;
    }

    public String getLaunchCrashUrl() {
        return launchCrashUrl;
    }

    public String getNativeCrashUrl() {
        return nativeCrashUrl;
    }
}
