package com.alvabex.android.tv.hostbase.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.json.JSONObject;

/**
 * Implemented by the business plugin and found through ServiceManager once the plugin is loaded.
 * The boolean splash callbacks return true when the plugin consumed the event.
 */
public interface IPluginService {
    void onSplashCreate(Activity activity);

    void onSplashDestroy(Activity activity);

    void onSplashNewIntent(Intent intent);

    boolean onSplashBackPressed();

    boolean onSplashSaveInstanceState(Bundle outState);

    boolean onSplashWindowFocusChanged(boolean hasFocus);

    boolean dispatchSplashKeyEvent(KeyEvent event);

    void onSchemaCreate(Activity activity);

    void onSchemaDestroy(Activity activity);

    Intent getMainPageIntent(Context context);

    void tryUpdateAppSetting(JSONObject settings);
}
