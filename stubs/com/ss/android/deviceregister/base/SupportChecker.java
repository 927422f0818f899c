/* Stand-in for the outside SDK class com.ss.android.deviceregister.base.SupportChecker (whether a vendor id package is installed); only the members this project's providers call. */
package com.ss.android.deviceregister.base;

import android.content.Context;
import android.content.pm.PackageManager;

final class SupportChecker {
    private SupportChecker() {
    }

    static boolean check(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm != null && pm.getPackageInfo(packageName, 0) != null;
        } catch (Throwable t) {
            return false;
        }
    }
}
