package com.alvabex.hostcommon.proxy.common.network;

import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;
import com.alvabex.hostcommon.proxy.utils.NewProxy;

/**
 * Forwards to NetworkUtilsCompat2.
 */
public class NetworkUtilsCompat {

    /**
     * GET of the url; the body, or null when there is none or the request failed.
     */
    @NewProxy(version = 313)
    public static String executeGet(int maxLength, String url, boolean compress) {
        return NetworkUtilsCompat2.getStringOption(maxLength, url, compress);
    }
}
