package com.alvabex.android.common.businesslib.common.impression.verify;

/**
 * The event-verify host for the app's own events, kept beside AppLog's EventVerify: BaseAppData
 * sets the host and switches it on or off together with EventVerify.
 */
public class EventVerifyHelper {
    private static final EventVerifyHelper instance = new EventVerifyHelper();

    private volatile String url;
    private volatile boolean enabled;

    public static EventVerifyHelper getInstance() {
        return instance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
