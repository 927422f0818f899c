/* Stand-in for the outside SDK class com.ss.android.usergrowth.UserGrowthUtils (url rewriting for growth tracking); only the members this project calls. */
package com.ss.android.usergrowth;

import android.content.Context;

public final class UserGrowthUtils {
    private UserGrowthUtils() {
    }

    /** No rewrite rules exist here: the url comes back as given. */
    public static String updateUrl(Context context, String url) {
        return url;
    }
}
