/*
 * Requests the settings service with device and build details in the query, and posts a
 * SettingsPayload to a Handler as message 10008 when the parsed JSON response passes isApiSuccess.
 * Every other outcome sends message 10009 with arg1 set to 12 when there is no network, 17 for an
 * empty or unsuccessful response, or the code HttpUtils derives from a thrown error. run builds
 * the URL, fetches it, parses it and dispatches on the calling thread.
 */
package com.alvabex.android.common.businesslib.common.app.settings.fetch;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.mira.pm.PluginPackageManager;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.common.AbstractTask;
import com.alvabex.android.common.businesslib.common.misc.HttpUtils;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.commonbase.config.AppConfig;
import com.ss.android.deviceregister.utils.SystemPropertiesProxy;

import org.json.JSONObject;

public class SettingsFetchTask extends AbstractTask {

    final Context context;
    final Handler handler;
    /**
     * When true, default=1 is added to the request, and the flag is copied into the payload so the
     * receiver can tell which kind of fetch produced it.
     */
    final boolean useDefault;

    public SettingsFetchTask(Context context, Handler handler, boolean useDefault) {
        this.context = context;
        this.handler = handler;
        this.useDefault = useDefault;
    }

    @Override
    public void run() {
        int errorCode;
        try {
            if(!NetworkUtilsCompat2.isNetworkAvailable()) {
                errorCode = 12;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(AppConfig.buildUrl("/service/settings/v2/"));
                sb.append("?app=1");
                if(useDefault) {
                    sb.append("&default=1");
                }
                sb.append(
                        "&ttm_version=" + PluginPackageManager.getInstalledPluginVersion("com.ss.ttm"));
                sb.append("&d_manufacturer=" + Build.MANUFACTURER);
                sb.append("&d_board=" + Build.BOARD);
                sb.append("&d_hardware=" + Build.HARDWARE);
                sb.append("&d_device=" + Build.DEVICE);
                // Reads the firmware tag system property, falling back to "unknown" when it is not
                // set.
                String firmwareVersion = new SystemPropertiesProxy().get("ro.build.firmwaretag", "unknown");
                sb.append("&d_firmwaretag=" + firmwareVersion);
                sb.append("&package_type=" + ChannelConfig.packageType);
                String result = NetworkUtilsCompat2.getString(-1, sb.toString());
                if(!StringUtils.isEmpty(result)) {
                    JSONObject resultJson = new JSONObject(result);
                    if(isApiSuccess(resultJson)) {
                        JSONObject data = resultJson.optJSONObject("data");
                        SettingsPayload payload = new SettingsPayload();
                        payload.isDefault = useDefault;
                        payload.defaultSettings = data.optJSONObject("default");
                        // Either section may be null, since optJSONObject returns null for a
                        // missing or non-object key.
                        payload.appSettings = data.optJSONObject("app");
                        Message msg = handler.obtainMessage(10008);
                        msg.obj = payload;
                        handler.sendMessage(msg);
                        // Returning here skips the shared failure message below, so a run sends
                        // either the payload or the error, not both.
                        return;
                    }
                }
                errorCode = 17;
            }
        } catch (Throwable e) {
            errorCode = HttpUtils.getErrorCode(context, e);
        }
        Message msg = handler.obtainMessage(10009);
        msg.arg1 = errorCode;
        handler.sendMessage(msg);
    }


    /**
     * Carries the default flag and the two settings sections from the response's data object to
     * the handler.
     */
    public static class SettingsPayload {
        public boolean isDefault;
        public JSONObject defaultSettings;
        public JSONObject appSettings;
    }
}
