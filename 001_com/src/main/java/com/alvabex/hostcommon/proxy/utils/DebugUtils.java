package com.alvabex.hostcommon.proxy.utils;

import com.alvabex.android.common.businesslib.common.misc.DevConfig;

/**
 * Forwards to DevConfig.
 */
public class DebugUtils {

    /**
     * True for the "local_test" channels.
     */
    @NewProxy(version = 313)
    public static boolean isTestChannel() {
        return DevConfig.isLocalTest();
    }
}
