package com.alvabex.android.tv.hostbase.service;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app settings fetched from the server and kept in the "app_setting" preferences.
 */
public interface IAppSettingService {
    void tryGetSettings();

    JSONObject getAppSetting();

    SharedPreferences getAppSettingSp();

    void onRemoteConfigUpdate(boolean localConfigChanged);

    Object getAppSettingsItemList();

    Map<String, String> getAppSettingsItemDescs();
}
