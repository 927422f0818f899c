package com.bytedance.urgent;

import android.os.Build;
import android.text.TextUtils;

import java.util.Map;

public class SettingsManager {
  static void refreshSettings(String refreshUrl) {
    String defaultUrl = "https://" + UrlHelper.getHost() + "/service/settings/v2/";
    String url = TextUtils.isEmpty(refreshUrl) ? defaultUrl : refreshUrl;

    Map<String, Object> params = HttpUtils.getCommonParams();
    params.put("app", "1");
    params.put("default", "1");
    params.put("d_manufacturer", Build.MANUFACTURER);
    params.put("d_board", Build.BOARD);
    params.put("d_hardware", Build.HARDWARE);
    HttpUtils.performRequest(url, params, null, null, new HttpUtils.ResponseCallback() {
      @Override
      public void onResponse(int statusCode, final String responseText) {
        if (statusCode == 200) {
          if (TextUtils.isEmpty(responseText)) {
            return;
          }

          UrlHelper.cacheSettings(responseText);
          FileStore.write(UrgentManager2.sProvider.getContext(), "urgent_settings", responseText);
          HttpUtils.logDebug("settings response 更新到本地成功:");
          HttpUtils.logDebug(responseText);
        }
      }
    });
  }

  public interface SettingsCallback {
    void onSettingsReceived(String settings);
  }
}
