package com.alvabex.hostcommon.proxy.common.appdata;

import com.alvabex.android.common.businesslib.common.app.appdata.UserAgentAppConfig;
import com.alvabex.hostcommon.proxy.utils.NewProxy;

public class AppData {

    /**
     * Sets the host on the UserAgentAppConfig instance; this class keeps no copy.
     */
    @NewProxy(version = 313)
    public static void setEventSenderHost(String host) {
        UserAgentAppConfig.getInstance().setEventSenderHost(host);
    }
}
