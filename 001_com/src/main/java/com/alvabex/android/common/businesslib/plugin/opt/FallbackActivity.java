/*
 * Placeholder activity that closes itself at once and, while being destroyed, relaunches the app's
 * main screen with the intent it stood in for attached as an extra. Both setters must be called
 * before the framework runs its lifecycle, since onDestroy reads both fields.
 */
package com.alvabex.android.common.businesslib.plugin.opt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.mira.Mira;
import com.bytedance.mira.log.MiraLogger;

/**
 * Stand-in for an activity that could not be instantiated; finishes at once and
 * forwards the original intent to the main activity.
 */
public class FallbackActivity extends Activity {

    private String className;
    private Intent originalIntent;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setOriginalIntent(Intent originalIntent) {
        this.originalIntent = originalIntent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing in onCreate means nothing is ever shown; the lifecycle moves on to onDestroy,
        // where the redirect is launched.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 跳转到根承载页
        ComponentName componentName = new ComponentName(Mira.getAppContext().getPackageName(), "com.alvabex.android.tv.module.home.view.MainActivity");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // The new-task flag is needed because the launch goes through the application context
        // rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ProxyMiraInstrumentation.HOOK_INTENT, originalIntent);
        Mira.getAppContext().startActivity(intent);
        MiraLogger.d("mira/activity", "MiraActivityNotFoundException deal-->" + className);
    }
}
