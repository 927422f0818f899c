package com.alvabex.hostcommon.proxy.utils;

import com.alvabex.android.common.businesslib.common.network.BoeHelper;

/**
 * Forwards to BoeHelper, the test-environment (BOE/PPE) switches.
 */
public class XGBoeProxyHelper {

    @NewProxy(version = 313)
    public static boolean isEnabled() {
        return BoeHelper.isBoeEnabled();
    }

    @NewProxy(version = 313)
    public static boolean isUsePPE() {
        return BoeHelper.isPpeOpen();
    }

    /**
     * The stored X-TT-ENV value; always "" outside debug builds.
     */
    @NewProxy(version = 313)
    public static String getEnv() {
        return BoeHelper.getTtEnv();
    }
}
