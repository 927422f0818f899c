/* Stand-in for the outside SDK class com.bytedance.ttnet.config.AppConfig (network switches; no native stack here, so it is never open); only the members this project calls. */
package com.bytedance.ttnet.config;

import android.content.Context;

public final class AppConfig {
    private static volatile AppConfig instance;

    private AppConfig() {
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    /** No native stack here, so forcing it either way changes nothing. */
    public void setForceUseCronet(boolean force) {
    }

    public void setForceNotUseCronet(boolean force) {
    }

    /** False: there is no native stack to open, whatever was forced. */
    public boolean isChromiumOpen() {
        return false;
    }

    /** True: image requests may go through the Retrofit/okhttp3 path of this stand-in. */
    public boolean isImageTtnetEnabled() {
        return true;
    }
}
