/*
 * Applies an Activity transition through ActivityTransition.overrideTransition. animType is passed
 * on unchanged, and the TYPE_ constants are the values defined here for it.
 */
package com.alvabex.hostcommon.proxy.utils;

import android.app.Activity;

import com.alvabex.android.common.businesslib.legacy.util.ActivityTransition;

public class ActivityTransUtils {
    /**
     * The values are 0, 1, 3 and 4; no constant uses 2.
     */
    public final static int TYPE_ACTIVITY_TRANS_NORMAL                 = 0;
    public final static int TYPE_ACTIVITY_TRANS_NONE                   = 1;
    public final static int TYPE_ACTIVITY_TRANS_CUSTOM                 = 3;
    public final static int TYPE_ACTIVITY_TRANS_NORMAL_REVERSE         = 4;

    @NewProxy(version = 313)
    public static void overrideActivityAnim(Activity activity, int animType){
        ActivityTransition.overrideTransition(activity, animType);
    }
}
