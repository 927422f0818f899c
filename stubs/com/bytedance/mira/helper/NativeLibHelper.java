/* Stand-in for the outside SDK class com.bytedance.mira.helper.NativeLibHelper (host ABI); only the members this project calls. */
package com.bytedance.mira.helper;

import android.os.Build;

public class NativeLibHelper {
    /** The first ABI the device supports, e.g. "arm64-v8a"; "" if unknown. */
    public static String getHostAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0 && abis[0] != null) {
            return abis[0];
        }
        return Build.CPU_ABI == null ? "" : Build.CPU_ABI;
    }
}
