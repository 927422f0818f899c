/*
 * Supplies the network library with the app's dependencies: context, app id, host suffixes, config
 * servers, extra TNC parameters, privacy state and exception checks. Most storage, event and
 * config callbacks are no-ops or return the given default. One lazily created instance is shared,
 * and it also switches the app's request and header interceptors on and off through RetrofitUtils.
 * getConfigServers reads the current API host from NetHostUtils, so it follows any saved host
 * override.
 */
package com.alvabex.android.common.businesslib.common.network;

import android.content.Context;
import android.os.Build;

import com.bytedance.common.utility.Logger;
import com.bytedance.ttnet.AbsOptionalTTNetDepend;
import com.bytedance.ttnet.ITTNetDepend;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.alvabex.android.common.PrivacyDialogUtils;
import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.monitor.MonitorLogger;
import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;
import com.ss.android.common.applog.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TTNetDependImpl extends AbsOptionalTTNetDepend implements ITTNetDepend {
    private static volatile TTNetDependImpl instance;
    private RequestInterceptor requestInterceptor;
    private HeaderInterceptor headerInterceptor;
    /**
     * Tracks whether the interceptors are registered, so repeated enable or disable calls do not
     * add or remove them twice.
     */
    private boolean interceptorsEnabled = false;

    /**
     * Double-checked locking. The volatile field makes a fully built instance visible to threads
     * that skip the lock.
     */
    public static TTNetDependImpl getInstance() {
        if (instance == null) {
            synchronized (TTNetDependImpl.class) {
                if (instance == null) {
                    instance = new TTNetDependImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public int getAppId() {
        return 1840;
    }

    @Override
    public boolean isCronetPluginInstalled() {
        return XGCronetDependAdapter.isCronetLoaded();
    }

    @Override
    public void onNetConfigUpdate(JSONObject config, boolean fromTNC) {
    }

    @Override
    public void onAppConfigUpdated(Context context, JSONObject config) {
        if (Logger.debug()) {
            Logger.d("AppConfig", "TTNetDepend.onAppConfigUpdated:" + config);
        }
    }

    @Override
    public String getCdnHostSuffix() {
        return ".pstatp.com";
    }

    @Override
    public ArrayList<String> getCookieFlushPathList() {
        return null;
    }

    /**
     * headerLength is ignored. The GET goes through NetworkUtilsCompat2 with -1 as its first
     * argument.
     */
    @Override
    public String executeGet(int headerLength, String url) {
        return NetworkUtilsCompat2.getString(-1, url);
    }

    @Override
    public void saveMapToProvider(Context context, Map<String, ?> map) {
    }

    @Override
    public int checkHttpRequestException(Throwable e, String[] urls) {
        return NetUtil.checkHttpRequestException(e, urls);
    }

    @Override
    public void monitorLogSend(String eventName, JSONObject jsonObject) {
        MonitorLogger.monitorLogSend(eventName, jsonObject);
    }

    /**
     * No provider storage is kept. Both provider getters return the caller's default, and
     * saveMapToProvider discards the map.
     */
    @Override
    public int getProviderInt(Context context, String key, int defValue) {
        return defValue;
    }

    @Override
    public String getProviderString(Context context, String key, String defValue) {
        return defValue;
    }

    @Override
    public Context getContext() {
        return BaseApplication.getInst();
    }

    @Override
    public String getHostSuffix() {
        return ".snssdk.com";
    }

    @Override
    public void onShareCookieConfigUpdated(String shareCookieDomain) {
    }

    @Override
    public String getShareCookieMainDomain() {
        return ".snssdk.com";
    }

    @Override
    public void mobOnEvent(Context context, String tagStr, String lable, JSONObject jsonObject) {
    }

    /**
     * With TNC turned off in settings this returns null rather than an empty array. Otherwise the
     * only server is the current API host, which may be a saved override.
     */
    @Override
    public String[] getConfigServers() {
        if (AppSettings.getInstance().ttnetTncEnable.enable()) {
            return new String[]{NetHostUtils.getApiHost()};
        }
        return null;
    }

    @Override
    public void onColdStartFinish() {
    }

    @Override
    @Deprecated
    public Map<String, String> getHostReverseMap() {
        // A new map is built on each call, so a caller changing it does not affect later calls.
        Map<String, String> map = new HashMap<>();
        map.put("ib.snssdk.com", "b");
        map.put("security.snssdk.com", "security");
        map.put("s.snssdk.com", "s");
        map.put("channel.snssdk.com", "channel");
        map.put("mn.snssdk.com", "mn");
        return map;
    }

    @Override
    @Deprecated
    public String getApiIHostPrefix() {
        return "ib";
    }

    /**
     * Private APIs stay blocked until the user has confirmed the privacy dialog.
     */
    @Override
    public boolean isPrivateApiAccessEnabled() {
        return PrivacyDialogUtils.INSTANCE.isPrivacyConfirmed();
    }

    @Override
    public Map<String, String> getTTNetServiceDomainMap() {
        // A new map per call, with fixed values for the httpdns, netlog and boe service keys.
        Map<String, String> domainMaps = new HashMap<>();
        domainMaps.put("httpdns", "203.0.113.16");
        domainMaps.put("netlog", "crash.snssdk.com");
        String boeHost = ".boe-gateway.example";
        domainMaps.put("boe", boeHost);
        return domainMaps;
    }

    @Override
    public Map<String, String> getTNCExtraParam() {
        // A new map per call, read from plugin versions, device build fields and channel config. A
        // device with MODEL "X1" and HARDWARE "mt" reports device_model_hardware "X1:mt".
        // can_login is "0" when the channel hides login and "1" otherwise.
        Map<String, String> params = new HashMap<>();
        params.put("tv_plugin_version", String.valueOf(AppLogHelper.getTvPluginVersion()));
        params.put("tv_lynx_plugin_version", String.valueOf(AppLogHelper.getTvLynxPluginVersion()));
        String hardware = android.os.Build.HARDWARE;
        params.put("device_hardware", hardware);
        params.put("device_board", android.os.Build.BOARD);
        params.put("device_model_hardware", android.os.Build.MODEL + ":" + hardware);
        params.put("tv_device_level", AppLogHelper.getTvDeviceLevel());
        params.put("tv_channel_tag", ChannelConfig.tvChannelTag);
        params.put("can_login", ChannelConfig.hideLogin ? "0" : "1");
        return params;
    }

    /**
     * Interceptors are created only when none exist yet, and registered whenever they are off, the
     * request interceptor before the header interceptor. Not synchronized.
     */
    public void enableInterceptors() {
        if(!interceptorsEnabled) {
            if (this.requestInterceptor == null) {
                this.requestInterceptor = new RequestInterceptor();
                this.headerInterceptor = new HeaderInterceptor();
            }
            RetrofitUtils.addInterceptor(this.requestInterceptor);
            RetrofitUtils.addInterceptor(this.headerInterceptor);
            interceptorsEnabled = true;
        }
    }

    /**
     * Removes both interceptors. enableInterceptors creates them together, so checking one for
     * null covers both. The instances are kept and reused by the next enableInterceptors call.
     */
    public void disableInterceptors() {
        if(interceptorsEnabled) {
            if (this.requestInterceptor != null) {
                RetrofitUtils.removeInterceptor(this.requestInterceptor);
                RetrofitUtils.removeInterceptor(this.headerInterceptor);
            }
            interceptorsEnabled = false;
        }
    }
}
