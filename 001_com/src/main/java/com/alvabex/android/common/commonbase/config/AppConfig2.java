/*
 * Adds to AppConfig two URLs built by its buildUrl helper from fixed paths, computed once when the
 * class initializes, and three public string arrays grouped as model, brand and manufacturer
 * blacklists.
 */
package com.alvabex.android.common.commonbase.config;

public class AppConfig2 extends AppConfig {
    public static final String FEEDBACK_PATH = AppConfig.buildUrl("/command/feedback/");

    public static final String CLIENT_AUTH_PATH = AppConfig.buildUrl("/client_auth/js_sdk/config/v1/");

    public static final String[] MODEL_BLACKLIST = new String[]{
            "yidong-HUAWEI-M100-TL00",
            "yidong-HUAWEI-SUR-TL00"
    };

    public static final String[] BRAND_BLACKLIST = new String[]{
            "wo",
            "SAMSUNG",
            "google",
            "91dingzhi"
    };

    public static final String[] MANUFACTURER_BLACKLIST = new String[]{
            "com/xiaomi",
            "itell",
            "yusun1",
            "Coolpad8297N-W00",
            "Coolpad8713",
            "Coolpad5313S"
    };
}
