/*
 * Singleton that configures the Npth crash SDK. initNpth sets the upload URLs from the API host
 * before Npth.init, sets the channel first when a preference asks for it, and then adds tags, the
 * AB client id and attached system info. addAbClientTag can also be called on its own later to
 * extend the AB tag.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.os.Build;
import android.text.TextUtils;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.pluto.Pluto;

import java.util.HashMap;
import java.util.Map;

public class CrashMonitor {
    /**
     * Holder idiom: the instance is created lazily, in a thread-safe way, on the first getInstance
     * call.
     */
    private static class SingletonHolder {
        static CrashMonitor instance = new CrashMonitor();
    }
    private CrashMonitor() { }

    public static CrashMonitor getInstance() {
        return SingletonHolder.instance;
    }

    public void initNpth() {
        configureNpthUrls();
        // Reads "quality_npth_init_opt" with a default of 0; only the value 1 sets the channel
        // before init.
        int optimizeInit = Pluto.getSharedPreferences(BaseApplication.getInst(), "app_setting", 0).getInt("quality_npth_init_opt", 0);
        if (optimizeInit == 1) {
            Npth.setChannel(BaseApplication.getInst().getChannel());
        }
        Npth.init(MainThreadHandler.getApplication(), new Initializer(), true, true, true);
        Map<String, String> tags = new HashMap<>();
        tags.put("branch_name", "release/394");
        // The OS tag is SDK_INT as a string, e.g. "29".
        tags.put("cus_os_api", "" + Build.VERSION.SDK_INT);
        Npth.addTags(tags);
        // Added after init so it merges with any tag already present.
        addAbClientTag(AppSettings.getInstance().abVersion.get());
        Npth.addAttachUserData(new SystemInfoCollector(), CrashType.ALL);
    }

    public static void addAbClientTag(String ab) {
        // Empty input is ignored. A non-empty existing ab_client_vid found in the tag map is
        // appended after the new value: existing "v1" plus "v2" gives "v2,v1", so each call adds
        // its value at the front.
        if (TextUtils.isEmpty(ab)) {
            return;
        }
        Map<String, String> originTags = com.bytedance.crash.n.c().getTagMap();
        if (originTags != null) {
            String originAb = originTags.get("ab_client_vid");
            if (!TextUtils.isEmpty(originAb)) {
                ab = ab + "," + originAb;
            }
        }
        Npth.addTag("ab_client_vid", ab);
    }

    private void configureNpthUrls() {
        // All four upload endpoints share this base of https plus the current API host.
        String crashBaseUrl = "https://" + com.alvabex.android.common.businesslib.common.network.NetHostUtils.getApiHost();
        Npth.getConfigManager().setAlogUploadUrl(crashBaseUrl + "/monitor/collect/c/logcollect");
        Npth.getConfigManager().setJavaCrashUploadUrl(crashBaseUrl + "/monitor/collect/c/crash");
        Npth.getConfigManager().setLaunchCrashUrl(crashBaseUrl + "/monitor/collect/c/exception");
        Npth.getConfigManager().setNativeCrashUrl(crashBaseUrl + "/monitor/collect/c/native_bin_crash");
        Npth.setRequestIntercept(new com.bytedance.crash.upload.j() {
            @Override
            public String a(String url, byte[] bytes) {
                // Only URLs beginning with the fixed crash_client_event prefix get their host
                // replaced with the https API host; all other URLs, and the body bytes, pass
                // through unchanged.
                if (url.startsWith("http://reports.example/monitor/collect/c/crash_client_event")) {
                    url = url.replace("http://reports.example", "https://" + com.alvabex.android.common.businesslib.common.network.NetHostUtils.getApiHost());
                }
                return url;
            }
        });
    }
}
