/* Stand-in for the outside SDK class com.bytedance.common.util.JellyBeanMR1V17Compat (WebView default user agent); only the members this project calls. */
package com.bytedance.common.util;

import android.content.Context;
import android.webkit.WebSettings;

public class JellyBeanMR1V17Compat {
    public static String getWebViewDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
