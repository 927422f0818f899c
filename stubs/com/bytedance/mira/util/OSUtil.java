/* Stand-in for the outside SDK class com.bytedance.mira.util.OSUtil (platform version checks); only the members this project calls. */
package com.bytedance.mira.util;

import android.os.Build;

public class OSUtil {
    /** True on API 15 (4.0.3) and above, where intents carry a selector. */
    public static boolean isAndroidI_MR1Higher() {
        return Build.VERSION.SDK_INT >= 15;
    }
}
