package com.alvabex.android.tv;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host: the JVM has no app native library dir (ApplicationInfo.nativeLibraryDir is
 * null), so the image library's native loader is not set up; its loads fall back to the JVM.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }
}
