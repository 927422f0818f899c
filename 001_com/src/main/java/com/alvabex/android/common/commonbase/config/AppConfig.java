package com.alvabex.android.common.commonbase.config;

import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

/**
 * Base of the app's url constants.
 */
public class AppConfig {

    /**
     * An https url on the current API host, e.g. "/command/feedback/" gives
     * "https://<api host>/command/feedback/".
     */
    public static String buildUrl(String path) {
        return "https://" + NetHostUtils.getApiHost() + path;
    }
}
