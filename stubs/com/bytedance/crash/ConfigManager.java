/* Stand-in for the crash SDK's upload-URL config returned by Npth.getConfigManager(); only the members this project calls. Nothing is uploaded here, so the URLs are not kept. */
package com.bytedance.crash;

public class ConfigManager {
    public void setAlogUploadUrl(String url) {
    }

    public void setJavaCrashUploadUrl(String url) {
    }

    public void setLaunchCrashUrl(String url) {
    }

    public void setNativeCrashUrl(String url) {
    }
}
