/*
 * Reports whether NetHostUtils.shouldUseHttp holds, always asking with the same fixed literal
 * argument.
 */
package com.alvabex.hostcommon.proxy.utils;

import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

public class NetHostProxyUtils_342 {
    @NewProxy(version = 345)
    public static boolean isForceHttp() {
        return NetHostUtils.shouldUseHttp("emptyString");
    }
}
