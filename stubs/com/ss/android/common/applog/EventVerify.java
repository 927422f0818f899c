/* Stand-in for the outside SDK class com.ss.android.common.applog.EventVerify (debug event-verify switch and target url); only the members this project calls. */
package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

public final class EventVerify {
    private static final EventVerify INSTANCE = new EventVerify();

    private volatile boolean enabled;
    private volatile String url;
    private volatile String scheme;

    private EventVerify() {
    }

    public static EventVerify inst() {
        return INSTANCE;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public void setEnable(boolean enable, Context context) {
        enabled = enable;
    }

    public void setEventVerifyUrl(String url) {
        this.url = url;
    }

    /** Keeps the scheme; nothing is sent anywhere. */
    public void loginEtWithScheme(String scheme) {
        this.scheme = scheme;
        Log.d("EventVerify", "login scheme=" + scheme + " url=" + url + " enabled=" + enabled);
    }
}
