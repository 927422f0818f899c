/*
 * Calls Stetho.initializeWithDefaults(Context) by reflection; any failure, including the class
 * being absent, is silently ignored.
 */
package com.alvabex.android.common.businesslib.common.debug;

import android.content.Context;

import com.bytedance.common.utility.reflect.Reflect;

public class StethoInitializer {

    public static void initialize(Context context) {
        try {
            Reflect.on("com.facebook.stetho.Stetho").call("initializeWithDefaults", new Class<?>[]{Context.class}, context);
        } catch (Throwable th) {}
    }
}
