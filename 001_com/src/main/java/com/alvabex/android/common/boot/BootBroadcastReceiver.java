/*
 * Reacts to a received broadcast by logging its action as a cast_screen_result event and, when
 * ConnectionUtils.isConnected returns false, starting the LelinkCheck service. Both steps run only
 * if the com.alvabex.tv.lelink plugin is installed and disableLelink is off. With
 * launchLogicLelinkOpt enabled, the work is posted to the background handler after the
 * leLinkDelayStart delay. Otherwise it runs at once on the receiving thread.
 */
package com.alvabex.android.common.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bytedance.mira.Mira;
import com.alvabex.android.common.businesslib.common.app.LelinkCheck;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.ConnectionUtils;
import com.alvabex.android.common.commonbase.hooks.BackgroundHandler;
import com.ss.android.common.lib.AppLogNewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The application context and intent are final so that the delayed runnable can still use
        // them after onReceive has returned.
        final Context appContext = context.getApplicationContext();

        if (AppSettings.getInstance().launchLogicLelinkOpt.enable()) {
            BackgroundHandler.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportCastResult(appContext, intent.getAction());
                }
            }, AppSettings.getInstance().leLinkDelayStart.get());
        } else {
            reportCastResult(appContext, intent.getAction());
        }
    }

    /**
     * Does nothing unless the plugin is installed and Lelink is not disabled. It logs the
     * broadcast action as "result" and starts LelinkCheck only when the LelinkCheck service is
     * not already running.
     */
    void reportCastResult(Context context, String action) {
        if (Mira.isPluginInstalled("com.alvabex.tv.lelink") &&
                !AppSettings.getInstance().disableLelink.enable()) {

            JSONObject json = new JSONObject();
            // A JSONException is ignored, so the event is still sent, possibly without the result
            // field.
            try {
                json.put("result", action);
            } catch (JSONException ignored) {

            }
            AppLogNewUtils.onEventV3("cast_screen_result", json);

            // The service start depends only on isConnected returning false; any throwable from
            // the check or from startService is swallowed so the receiver cannot crash here.
            try {
                if (!ConnectionUtils.isConnected(context)) {
                    Intent lelink = new Intent(context, LelinkCheck.class);
                    context.startService(lelink);

                }

            } catch (Throwable e) {

            }
        }
    }
}
