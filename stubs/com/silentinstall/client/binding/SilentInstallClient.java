/* Stand-in for the outside SDK class com.silentinstall.client.binding.SilentInstallClient (installs apps through a vendor system service); only the members this project calls. No such service here: nothing is installed. */
package com.silentinstall.client.binding;

import android.content.Context;
import android.util.Log;

public class SilentInstallClient {
    private static volatile SilentInstallClient sInstance;

    private SilentInstallClient() {
    }

    public static SilentInstallClient getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SilentInstallClient.class) {
                if (sInstance == null) {
                    sInstance = new SilentInstallClient();
                }
            }
        }
        return sInstance;
    }

    public void connect() {
        Log.d("SilentInstallClient", "no silent-install service");
    }

    /** Returns false: no silent-install service is available. */
    public boolean installApk(String apkPath) {
        return false;
    }

    /** Returns false: no silent-install service is available. */
    public boolean uninstallApk(String packageName) {
        return false;
    }
}
