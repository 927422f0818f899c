package com.alvabex.android.tv;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** A local server as the app's API host, set through the code's own host store. */
public final class LocalApiHost {
    private LocalApiHost() {
    }

    /**
     * 127.0.0.1 is also made a mapped API host, so the app's rewrite keeps the server's scheme and
     * port; the host map, built once per process, is built again.
     */
    public static void use(MockWebServer server) {
        NetHostUtils.setApiUrl("http", "127.0.0.1:" + server.getPort());
        AppSettings.getInstance().appHostMapping.set(Collections.singleton("127.0.0.1"));
        ReflectionHelpers.setStaticField(NetHostUtils.class, "apiHostMap", null);
    }
}
