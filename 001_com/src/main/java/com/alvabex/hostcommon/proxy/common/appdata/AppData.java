package com.alvabex.hostcommon.proxy.common.appdata;

import com.alvabex.android.common.businesslib.common.app.appdata.UserAgentAppConfig;
import com.alvabex.hostcommon.proxy.utils.NewProxy;

public class AppData {

    /**
     * Sets the host on the object returned by removeExpiredCallbacksOnMain(); this class keeps no
     * copy.
     */
    @NewProxy(version = 313)
    public static void setEventSenderHost(String host) {
        UserAgentAppConfig.removeExpiredCallbacksOnMain().setEventSenderHost(host);
    }
}
