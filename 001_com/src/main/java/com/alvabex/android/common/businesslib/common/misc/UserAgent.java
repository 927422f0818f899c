/*
 * Resolves the user-agent string: a static in-memory value, then the value persisted in
 * AppSettings, then the "http.agent" system property. initUserAgent, when nothing is persisted,
 * schedules a refresh after 120 seconds. The refresh asks WebViewHelper for the WebView user agent
 * and stores it both in memory and in AppSettings, so later calls return it directly.
 */
package com.alvabex.android.common.businesslib.common.misc;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.common.utility.reflect.Reflect;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.android.common.businesslib.legacy.webview.WebViewHelper;
import com.alvabex.android.common.commonbase.hooks.BackgroundHandler;
import com.alvabex.android.common.commonbase.hooks.DelegatingRunnable;
import com.ss.android.common.lib.AppLogNewUtils;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class UserAgent {
  private static String userAgent;

  public static String getUserAgent() {
    // Only a non-empty value short-circuits. An empty or null result is recomputed on every call,
    // and the method can return null.
    if (!TextUtils.isEmpty(userAgent)) {
      return userAgent;
    }
    userAgent = AppSettings.getInstance().webViewUserAgent.get();
    if (TextUtils.isEmpty(userAgent)) {
      try {
        userAgent = System.getProperty("http.agent");
      } catch (Throwable tr) {
      }
    }

    return userAgent;
  }

  public static void initUserAgent() {
    // On API levels below 21 it calls two Chromium classes by reflection. Any failure is reported
    // as a "webview_reflect_exception" event with the exception message and does not stop
    // initialisation.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      try {
        Reflect.on("com.android.org.chromium.content.browser.ResourceExtractor")
            .call("get", new Class[]{Context.class}, BaseApplication.getInst());

        Reflect.on("com.android.org.chromium.content.browser.DeviceUtils")
            .call("isTablet", new Class[]{Context.class}, BaseApplication.getInst());
      } catch (Throwable t) {
        JSONObject json = JsonUtils2.create("reason", t.getMessage());
        AppLogNewUtils.onEventV3("webview_reflect_exception", json);
      }
    }

    if (!TextUtils.isEmpty(AppSettings.getInstance().webViewUserAgent.get())) {
      return;
    }

    // Both branches wait 120 seconds (1000 * 120 ms). The setting only chooses between the
    // background handler and the shared scheduled thread pool.
    if (AppSettings.getInstance().lowPriorityOpt.enable()) {
      BackgroundHandler.getHandler().postDelayed(
          new DelegatingRunnable(() -> refreshUserAgent()), 1000 * 120);
    } else {
      TTExecutors.getScheduledThreadPool().schedule(() -> refreshUserAgent(),
          120, TimeUnit.SECONDS);
    }
  }


  /**
   * Does nothing unless webViewUserAgentEnable is on. An empty result from WebViewHelper leaves
   * both the cached and the persisted values untouched.
   */
  private static void refreshUserAgent() {
    if (!AppSettings.getInstance().webViewUserAgentEnable.enable()) {
      return;
    }

    String ua = WebViewHelper.getUserAgent(BaseApplication.getInst(), null);
    if (!TextUtils.isEmpty(ua)) {
      userAgent = ua;
      AppSettings.getInstance().webViewUserAgent.set(userAgent);
    }
  }
}
