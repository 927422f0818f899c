/* Stand-in for the business plugin's main page (com.alvabex.tv.plugin, another program): a plain page that hands its start, back presses and end to the host's BaseMainHelper, as the plugin's main page does, and nothing more. */
package com.alvabex.tv.plugin.feed.home.view;

import android.os.Bundle;

import com.alvabex.android.tv.R;
import com.alvabex.hostcommon.proxy.common.activity.LifeAwareActivity;
import com.alvabex.hostcommon.proxy.common.main.BaseMainHelper;

public class HomeActivity extends LifeAwareActivity {
    private BaseMainHelper mMainHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin's manifest gives its pages the host's theme.
        setTheme(R.style.base);
        super.onCreate(savedInstanceState);
        mMainHelper = new BaseMainHelper(this);
        mMainHelper.onCreate();
    }

    @Override
    public void onBackPressed() {
        mMainHelper.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMainHelper.onDestroy();
    }
}
