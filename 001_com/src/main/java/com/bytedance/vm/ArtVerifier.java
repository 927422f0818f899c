/*
 * Wraps runtime helpers that switch bytecode verification on or off, and picks the helper by API
 * level: 19 and below is handled as Dalvik, above 19 as ART. Each method returns false on the
 * other runtime or when the helper throws; otherwise it passes the helper's result through.
 */
package com.bytedance.vm;

import android.content.Context;
import android.os.Build;

import com.taobao.android.dex.interpret.ARTUtils;
import com.taobao.android.runtime.DalvikUtils;

public class ArtVerifier {
    public static boolean disableDalvikVerification() {
        if (Build.VERSION.SDK_INT > 19) {
            return false;
        }
        try {
            return DalvikUtils.setVerificationEnabled(false);
        } catch (Throwable unused) {
            return false;
        }
    }

    public static boolean initArt(Context context) {
        if (Build.VERSION.SDK_INT <= 19) {
            return false;
        }
        try {
            return ARTUtils.init(context);
        } catch (Throwable unused) {
            return false;
        }
    }

    public static boolean setArtVerificationEnabled(boolean z) {
        if (Build.VERSION.SDK_INT <= 19) {
            return false;
        }
        try {
            Boolean verificationEnabled = ARTUtils.setVerificationEnabled(z);
            // A null result from the helper is reported as false.
            if (verificationEnabled != null) {
                return verificationEnabled.booleanValue();
            }
        } catch (Throwable unused) {
        }
        return false;
    }
}
