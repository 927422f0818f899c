/* Stand-in for the outside SDK interface com.ss.android.anywheredoor_api.b.a (what the app supplies to the debug tool); only the members this project implements. */
package com.ss.android.anywheredoor_api.b;

import android.content.Context;

import com.ss.android.anywheredoor_api.constant.AppType;

public interface a {
    Context getContext();

    b getRouter();

    void cleanExtraMockCacheIfNeed();

    AppType getAppType();

    com.ss.android.anywheredoor_api.c.a getAppInfo();
}
