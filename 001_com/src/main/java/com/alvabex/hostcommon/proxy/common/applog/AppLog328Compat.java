/*
 * Passes a scheme string to EventVerify's shared instance through loginEtWithScheme, adding no
 * checks.
 */
package com.alvabex.hostcommon.proxy.common.applog;

import com.alvabex.hostcommon.proxy.utils.NewProxy;

public class AppLog328Compat {
    @NewProxy(version = 328)
    public static void loginEtWithScheme(String scheme) {
        com.ss.android.common.applog.EventVerify.inst().loginEtWithScheme(scheme);
    }
}
