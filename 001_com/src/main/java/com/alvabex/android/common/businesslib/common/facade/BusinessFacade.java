/*
 * Static pass-throughs for the preload feature: init removes the HomeDataPreloader interceptor,
 * and the getters return the preload-on-host switch from AppSettings and values read from
 * SceneDetectUtils.
 */
package com.alvabex.android.common.businesslib.common.facade;

import android.net.Uri;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.preload.HomeDataPreloader;
import com.alvabex.android.common.businesslib.common.preload.SceneDetectUtils;

public class BusinessFacade {

    public static void init() {
        HomeDataPreloader.getInstance().removeInterceptor();
    }

    /**
     * 是否开启预加载
     */
    public static boolean isSettingEnabled(){
        return AppSettings.getInstance().preloadOnHost.enable();
    }

    /**
     * Returns the group id from SceneDetectUtils. Likewise, getVersion returns its category id,
     * getDeviceId its pending activity name and getIconUri its schema URI.
     */
    public static String getChannel(){
        return SceneDetectUtils.getGroupId();
    }

    public static String getVersion(){
        return SceneDetectUtils.getCategoryId();
    }

    public static String getDeviceId(){
        return SceneDetectUtils.getPendingActivityName();
    }

    public static Uri getIconUri(){
        return SceneDetectUtils.getSchemaUri();
    }

}
