/*
 * Singleton that decides when to fetch remote app settings and applies what comes back.
 * tryGetSettings gates on an in-flight fetch, the presence of install and device ids, debug
 * switches, a one-hour fetch interval and a two-minute request interval before starting a
 * SettingsFetchTask that posts to a main-looper handler. handleMsg receives the task's messages,
 * clears the in-progress flag, stores the payload and applies it inline or on a worker thread;
 * applyResult updates app data and flushes settings only when something changed. When ids are
 * missing, needsFetchOnReady is set and onRemoteConfigUpdate retries once both ids exist.
 */
package com.alvabex.android.common.businesslib.common.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.module.container.AppServiceManager;
import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.fetch.SettingsFetchTask;
import com.alvabex.android.common.businesslib.common.app.settings.fetch.SettingsFetchTask.SettingsPayload;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.android.common.businesslib.settings.SettingsHandler;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.tv.hostbase.service.IAppSettingService;
import com.pluto.Pluto;
import com.ss.android.common.applog.AppLog;

import java.util.Map;

import org.json.JSONObject;

public class AppSettingsManager implements WeakHandler.IHandler, IAppSettingService {
    private static class SingletonHolder {
        static AppSettingsManager instance = new AppSettingsManager();
    }

    private AppSettingsManager() {

    }

    public static AppSettingsManager getInstance() {
        return SingletonHolder.instance;
    }
    /**
     * Bound to the main looper, so handleMsg runs on the main thread.
     */
    protected WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Set when a result is applied; gates fetches to one per hour.
     */
    protected long lastFetchTime = 0;
    /**
     * Set when a request starts or a debug skip happens; gates requests to one per two minutes.
     */
    protected long lastRequestTime = 0;
    protected boolean needsFetchOnReady = false;
    /**
     * Set after the task starts and cleared by message 10008 or 10009, blocking overlapping
     * fetches.
     */
    protected boolean fetchInProgress = false;

    @Override
    public void tryGetSettings() {
        long now = System.currentTimeMillis();
        if(fetchInProgress) {
            return;
        }
        // Without both ids the request is deferred, and onRemoteConfigUpdate retries later.
        if (StringUtils.isEmpty(AppLog.getInstallId()) || StringUtils.isEmpty(AppLog.getServerDeviceId())) {
            needsFetchOnReady = true;
            return;
        }
        if (DevConfig.isDebugMode()) {
            // In debug, a value of 1 skips this one request and resets to 0, while 2 keeps
            // skipping every request.
            if (SettingsStore.getInstance().getInt("disable_settings_request", 0) > 0) {
                lastRequestTime = now;
                if (SettingsStore.getInstance().getInt("disable_settings_request", 0) != 2) {
                    SettingsStore.getInstance().putInt("disable_settings_request", 0);
                }
                if(Logger.debug()) {
                    Logger.d("SettingsService", "BaseAppData.tryGetSettings:ignore this request");
                }
                return;
            }
            if(!shouldRequestSettings()) {
                return;
            }

        }
        // Example: a result applied at t allows a new fetch only once now exceeds t + 3,600,000
        // ms, and also 120,000 ms after the last request; with no network nothing is recorded, so
        // the next call tries again.
        if (now - lastFetchTime > 1000 * 60 * 60) {
            if (NetworkUtilsCompat2.isNetworkAvailable() && now - lastRequestTime > 1000 * 60 * 2) {
                lastRequestTime = now;
                // The last argument stays true until a default payload has been applied once.
                SettingsFetchTask task = new SettingsFetchTask(MainThreadHandler.getAppContext(), handler, !AppSettings.getInstance().defaultSettingLoaded.enable());
                task.start();
                fetchInProgress = true;
                needsFetchOnReady = false;
            }
        }
    }

    SettingsPayload lastResult;

    /**
     * Flushes when default settings load for the first time, when BaseAppData reports changed app
     * settings, or when any SettingsHandler accepts them; dispatchToListeners always returns
     * false, so it never triggers a flush by itself.
     */
    void applyResult(SettingsPayload lastResult) {
        lastFetchTime = System.currentTimeMillis();

        boolean shouldFlush = false;
        boolean needSettingsUpdate = false;

        if (lastResult.isDefault && !AppSettings.getInstance().defaultSettingLoaded.enable()) {
            AppSettings.getInstance().defaultSettingLoaded.set(true);
            shouldFlush = true;
            needSettingsUpdate = true;
        }

        if (lastResult.defaultSettings != null) {
            if (dispatchToListeners(lastResult.defaultSettings, needSettingsUpdate)) {
                shouldFlush = true;
            }
        }

        if (lastResult.appSettings != null && BaseAppData.inst().updateSettings(lastResult.appSettings)) {
            shouldFlush = true;
        }

        if (lastResult.appSettings != null) {
            for (SettingsHandler handler : com.bytedance.frameworks.a.a.a_2.a(SettingsHandler.class)) {
                if (handler.isValid(lastResult.appSettings)) {
                    shouldFlush = true;
                }
            }
        }
        if (shouldFlush) {
            BaseAppData.inst().flushSettings(MainThreadHandler.getAppContext());
        }

        // Runs on every applied result, flushed or not.
        BaseAppData.inst().updateUserAgent();
    }

    @Override
    public void handleMsg(Message msg) {

        // 10008 delivers a result, 21 only marks fetching as started, and 10009 only clears the
        // in-progress flag.
        switch (msg.what) {
            case 10008:
                fetchInProgress = false;

                if (msg.obj instanceof SettingsPayload) {
                    lastResult = (SettingsPayload) msg.obj;
                    if (AppSettings.getInstance().qualitySettingsAsync.enable()) {
                        ThreadPlus.submitRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the worker runs, so if a newer payload was
                                // stored meanwhile, the newer one is applied.
                                SettingsPayload lastResult = AppSettingsManager.this.lastResult;
                                applyResult(lastResult);
                            }
                        });
                    } else {
                        applyResult(lastResult);
                    }
                }
                // Refreshes on every 10008 message, even when no payload came, and possibly before
                // the asynchronous apply finishes.
                SettingsHandler handler = com.bytedance.frameworks.a.a.a_2.b(SettingsHandler.class);
                if (handler != null) {
                    handler.refresh();
                }

                AppSettings.getInstance().settingsFetching.set(false);

                break;
            case 21:
                AppSettings.getInstance().settingsFetching.set(true);
                break;
            case 10009:
                fetchInProgress = false;
                break;
        }
    }

    @Override
    public JSONObject getAppSetting() {
        JSONObject appSetting = null;
        if (lastResult != null) {
            appSetting = lastResult.appSettings;
        }
        return appSetting;
    }


    private SharedPreferences prefs;

    @Override
    public SharedPreferences getAppSettingSp() {
        // Created on first use and then reused.
        if (prefs == null) {
            prefs = Pluto.getSharedPreferences(MainThreadHandler.getAppContext(), "app_setting",
                    Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Notifies the handler only when a settings-update event is requested; the result is always
     * false.
     */
    protected boolean dispatchToListeners(JSONObject object, boolean needSettingsUpdateEvent) {
        if (!needSettingsUpdateEvent) {
            return false;
        }
        SettingsHandler handler = com.bytedance.frameworks.a.a.a_2.b(SettingsHandler.class);
        if (handler != null) {
            handler.onSettingsLoaded(object);
        }
        return false;
    }

    @Override
    public void onRemoteConfigUpdate(boolean localConfigChanged) {
        // Retries only a fetch that was deferred for missing ids, once both ids exist and no fetch
        // is running.
        if (localConfigChanged) {
            if (needsFetchOnReady && !StringUtils.isEmpty(AppLog.getInstallId()) && !StringUtils.isEmpty(AppLog.getServerDeviceId())) {
                if (!fetchInProgress) {
                    AppServiceManager.get(IAppSettingService.class).tryGetSettings();
                }
            }
        }
    }

    @Override
    public Object getAppSettingsItemList() {
        return AppSettings.getInstance().getAllItems();
    }

    @Override
    public Map<String, String> getAppSettingsItemDescs() {
        return AppSettings.getInstance().getAllItemDescs();
    }

    /**
     * Always true outside debug mode; in debug the preference flag decides, defaulting to true.
     */
    private boolean shouldRequestSettings() {
        if( !DevConfig.isDebugMode() ) {
            return true;
        }
        return Pluto.getSharedPreferences(BaseApplication.getInst(), "sp_name_settings", Context.MODE_PRIVATE).getBoolean("sp_key_need_request_settings", true);
    }
}
