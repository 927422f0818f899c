package com.alvabex.android.common.businesslib.common.monitor;

import android.content.SharedPreferences;

import com.bytedance.module.container.AppServiceManager;
import com.alvabex.android.common.businesslib.settings.SettingsHandler;
import com.alvabex.android.tv.hostbase.service.IAppSettingService;

import org.json.JSONObject;

/**
 * Settings handler that flips enabled on the first app setting object whose monitor switch is on.
 */
public class MonitorSwitch implements SettingsHandler {

    private static MonitorSwitch instance;
    public boolean enabled;
    private Callback callback;

    public static synchronized MonitorSwitch getInstance() {
        if (instance == null) {
            instance = new MonitorSwitch();
        }
        return instance;
    }

    private MonitorSwitch() {
        // Registers before reset so the current app setting is checked during construction.
        com.bytedance.frameworks.a.a.a_2.a(SettingsHandler.class, this);
        reset();
    }

    @Override
    public void onEditorReady(SharedPreferences.Editor editor) {

    }

    @Override
    public void onSettingsLoaded(JSONObject jsonObject) {

    }

    @Override
    public boolean isValid(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Enabled becomes true on the first object whose monitor_switch is on. The callback
            // is told only that once, and later objects are ignored.
            if (!enabled) {
                if (jsonObject.optBoolean("monitor_switch", false)) {
                    enabled = true;
                    if (callback != null) {
                        callback.onMonitorEnabled();
                    }
                }
            }
        }
        // Always reports the object as not valid.
        return false;
    }

    @Override
    public void reset() {
        IAppSettingService setting = AppServiceManager.get(IAppSettingService.class);
        if (setting != null) {
            isValid(setting.getAppSetting());
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onPrefsReady(SharedPreferences prefs) {

    }

    public void setCallback(Callback callback) {
        // Only the first non-null callback is kept, and later calls are ignored. A switch that was
        // already on when the settings were first checked is told to it here.
        if (this.callback == null) {
            this.callback = callback;
            if (enabled && callback != null) {
                callback.onMonitorEnabled();
            }
        }
    }

    public interface Callback {
        void onMonitorEnabled();
    }
}
