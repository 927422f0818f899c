/*
 * Static forwarders to BusinessFacade, each making one BusinessFacade call and returning its
 * result unchanged, with no state or checks of their own.
 */
package com.alvabex.hostcommon.proxy.common.homedata;

import android.net.Uri;

public class PreloadOnHostUtils320Compat {

    /**
     * Runs BusinessFacade's initialisation, whatever it does; nothing else happens here.
     */
    public static void removePreloadCacheInterceptor() {
        com.alvabex.android.common.businesslib.common.facade.BusinessFacade.init();
    }

    public static boolean isPreloadOnHost() {
        return com.alvabex.android.common.businesslib.common.facade.BusinessFacade.isSettingEnabled();
    }

    /**
     * The strings and the Uri come straight from BusinessFacade, so a null or empty value reaches
     * the caller as BusinessFacade gives it.
     */
    public static String getSchemaCategory() {
        return com.alvabex.android.common.businesslib.common.facade.BusinessFacade.getVersion();
    }

    public static String getSchemaGroupId() {
        return com.alvabex.android.common.businesslib.common.facade.BusinessFacade.getChannel();
    }

    public static String getComponentName() {
        return com.alvabex.android.common.businesslib.common.facade.BusinessFacade.getDeviceId();
    }

    public static Uri getSchemaUri() {
        return com.alvabex.android.common.businesslib.common.facade.BusinessFacade.getIconUri();
    }
}
