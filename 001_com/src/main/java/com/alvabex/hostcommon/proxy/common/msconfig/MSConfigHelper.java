/*
 * Forwards teenager mode, scene reports and login session ids to MetaSecHelper, one static call
 * per method, with no checks or stored state.
 */
package com.alvabex.hostcommon.proxy.common.msconfig;

import com.alvabex.android.common.businesslib.common.app.device.MetaSecHelper;
import com.alvabex.hostcommon.proxy.utils.NewProxy;

public class MSConfigHelper {

    @NewProxy(version = 384)
    public static void reportCollectModeChange(boolean isTeenager) {
        MetaSecHelper.setTeenagerMode(isTeenager);
    }

    @NewProxy(version = 384)
    public static void reportScene(String scene) {
        MetaSecHelper.report(scene);
    }

    @NewProxy(version = 384)
    public static void reportLogin(String sessionId) {
        MetaSecHelper.setSessionId(sessionId);
    }
}
