/*
 * Fetches a list of patch descriptors from a remote config endpoint and keeps the latest list in
 * static state. scheduleCheck hands checkRunnable to StartupMonitor as a delayed task. When that
 * task runs with a network available, it allows at most one request per checkIntervalMs and starts
 * requestHotfixConfig on an ApiThread. A valid response's data.patch array goes to the registered
 * PatchListener and is then stored in patchInfos, which getPatchInfos and getPatchList read.
 * Without a listener, the fetched array is neither passed on nor stored.
 */
package com.alvabex.android.common.businesslib.common;

import android.content.pm.ApplicationInfo;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.frameworks.baselib.network.dispatcher.ApiThread;
import com.bytedance.frameworks.baselib.network.dispatcher.IRequest;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.misc.LaunchLog;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotfixManager {
    /**
     * Written by the request thread and read by callers on other threads, hence volatile; it stays
     * null until a fetch with a listener set succeeds.
     */
    static volatile JSONArray patchInfos;

    /**
     * Starts at 0, so the first check after launch always passes the interval test.
     */
    static volatile long lastCheckTime;
    /**
     * 60 * 120000 = 7,200,000 ms, which is two hours between requests.
     */
    static long checkIntervalMs = 60 * 120000L;//120分钟
    static PatchListener listener;

    public static JSONArray getPatchInfos() {
        return patchInfos;
    }

    public static void setListener(PatchListener listener) {
        HotfixManager.listener = listener;
    }

    public static void scheduleCheck() {
        StartupMonitor.addDelayedTask(checkRunnable);
    }

    public static List<String> getPatchList(){
        List<String> list = new ArrayList<>();
        // Reads the volatile field once, so the loop walks one array even if a new fetch replaces
        // it meanwhile.
        JSONArray patchInfos = getPatchInfos();
        for (int i = 0; patchInfos != null && i < patchInfos.length(); i++) {
            try {
                list.add(patchInfos.getString(i));
            } catch (JSONException e) {
                continue;
            }
        }
        return list;
    }

    static void requestHotfixConfig() {
        if (Logger.debug()) {
            LaunchLog.log("Launch", "PatchManager", "HotfixHelper.requestHotfixConfig");
        }
        new ApiThread("requestHotfixConfig", IRequest.Priority.NORMAL) {
            @Override
            public void run() {
                // Allows up to two attempts: every path through the try returns, so only a thrown
                // error leads to the second pass.
                for (int i = 0; i < 2; i++) {
                    try {
                        // With no network the thread ends without a retry.
                        if (!NetworkUtilsCompat2.isNetworkAvailable()) {
                            return;
                        }
                        boolean debug = false;
                        try {
                            // Sends 1 when the app is built debuggable; any failure reading the
                            // flag leaves it 0.
                            debug = (BaseApplication.getInst().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                        } catch (Exception ignore) {
                        }
                        JSONObject jsonObject = new JSONObject();
                        // The request always carries an empty patch array along with the debug
                        // flag and releaseBuild.
                        jsonObject.put("patch", new JSONArray());
                        jsonObject.put("debug", debug ? 1 : 0);
                        jsonObject.put("releaseBuild", BaseApplication.getInst().getReleaseBuild());
                        String response = NetworkUtilsCompat2.postCompressed(32 * 1024 * 1024, "https://security.snssdk.com/api/plugin/config/v3/", jsonObject.toString().getBytes(), NetworkUtils.CompressType.GZIP, "application/json; charset=utf-8");
                        if (Logger.debug()) {
                            Logger.e("PatchManager", "HotfixHelper server response " + response);
                        }
                        if (!StringUtils.isEmpty(response)) {
                            JSONObject json = new JSONObject(response);
                            if (AbstractTask.isValid(json)) {
                                // getJSONObject throws when data is missing, which lands in the
                                // catch below and triggers the second attempt; a missing patch
                                // array yields null instead.
                                JSONArray patchInfos = json.getJSONObject("data").optJSONArray("patch");
                                if (Logger.debug()) {
                                    Logger.d("PatchManager", "HotfixHelper handleSettings patchInfos: " + patchInfos);
                                }
                                if (patchInfos != null && listener != null) {
                                    listener.onPatchInfos(patchInfos);
                                    // The listener receives the array before it is published to
                                    // getPatchInfos.
                                    HotfixManager.patchInfos = patchInfos;
                                }
                            }
                        }
                        return;
                    } catch (Throwable t) {
                        Logger.e("PatchManager", "HotfixHelper Request hotfix config failed!!!", t);
                    }
                }
            }
        }.start();
    }

    static private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtilsCompat2.isNetworkAvailable()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastCheckTime > checkIntervalMs) {
                // The time is stamped before the request starts, so a failed request still waits
                // the full interval before the next try.
                lastCheckTime = now;
                requestHotfixConfig();
            }
        }
    };

    public interface PatchListener {
        void onPatchInfos(JSONArray patchInfos);
    }
}
