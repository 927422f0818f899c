/*
 * Adds login-token headers to a request from a config JSON. The config names the
 * shared-preferences file (default token_shared_preference) and the key whose stored value becomes
 * X-Tt-Token, and it supplies sdk-version and passport-sdk-version, which default to 2 and 13.
 */
package com.alvabex.android.common.businesslib.common.preload;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.common.utility.JsonUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.pluto.Pluto;

import java.util.Map;

import org.json.JSONObject;

/**
 * 拼装预请求的token相关header
 */
class TokenHeaderHelper {

    static void fillTokenHeaders(Map<String, String> httpHeaders,
                                 JSONObject headerConfigs ) {
        // 先取配置文件中指定的sharedpreference文件名称
        String shareConfigName = JsonUtils.queryString(headerConfigs, "token_shared_preference", "token_shared_preference");
        SharedPreferences sharedPreferences = Pluto.getSharedPreferences(BaseApplication.getInst(),
                shareConfigName,
                Context.MODE_MULTI_PROCESS);
        // If the preferences cannot be opened, no header is added at all; a missing token key
        // yields an empty X-Tt-Token.
        if (null != sharedPreferences) {
            String token = JsonUtils.queryString(headerConfigs, "X-Tt-Token", "X-Tt-Token");
            httpHeaders.put("X-Tt-Token", sharedPreferences.getString(token, ""));
            httpHeaders.put("sdk-version", JsonUtils.queryString(headerConfigs, "sdk-version","2"));
            httpHeaders.put("passport-sdk-version", JsonUtils.queryString(headerConfigs, "passport-sdk-version","13"));
        }
    }
}
