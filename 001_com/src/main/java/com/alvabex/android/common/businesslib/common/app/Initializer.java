package com.alvabex.android.common.businesslib.common.app;

import android.text.TextUtils;

import com.ss.android.common.applog.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Common params of the crash SDK (Npth.init in CrashMonitor): the app's ids and versions, the
 * device id and the user id, the same fields the host gives its own crash SDK.
 */
public class Initializer {

    public Map<String, Object> getCommonParams() {
        BaseApplication app = BaseApplication.getInst();
        Map<String, Object> params = new HashMap<>();
        params.put("aid", app.getAid());
        params.put("app_version", app.getVersion());
        params.put("version_code", app.getVersionCode());
        params.put("update_version_code", app.getUpdateVersionCode());
        params.put("release_build", app.getReleaseBuild());
        params.put("channel", app.getChannel());
        return params;
    }

    public String getDeviceId() {
        return AppLog.getServerDeviceId();
    }

    public long getUserId() {
        String userId = AppLog.getUserId();
        return TextUtils.isEmpty(userId) ? 0L : Long.parseLong(userId);
    }
}
