/* Stand-in for the business plugin's IPluginService (com.alvabex.tv.plugin): the splash hands over to the plugin's main page; the other calls are taken and do nothing. */
package com.alvabex.tv.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alvabex.android.tv.hostbase.service.IPluginService;

import org.json.JSONObject;

public class PluginService implements IPluginService {
    /** Starts the main page and closes the splash. */
    @Override
    public void onSplashCreate(Activity activity) {
        activity.startActivity(getMainPageIntent(activity));
        activity.finish();
    }

    @Override
    public void onSplashDestroy(Activity activity) {
    }

    @Override
    public void onSplashNewIntent(Intent intent) {
    }

    @Override
    public boolean onSplashBackPressed() {
        return false;
    }

    @Override
    public boolean onSplashSaveInstanceState(Bundle outState) {
        return false;
    }

    @Override
    public boolean onSplashWindowFocusChanged(boolean hasFocus) {
        return false;
    }

    @Override
    public boolean dispatchSplashKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void onSchemaCreate(Activity activity) {
    }

    @Override
    public void onSchemaDestroy(Activity activity) {
    }

    /** The plugin's home page. */
    @Override
    public Intent getMainPageIntent(Context context) {
        return new Intent().setClassName(context, "com.alvabex.tv.plugin.feed.home.view.HomeActivity");
    }

    @Override
    public void tryUpdateAppSetting(JSONObject settings) {
    }
}
