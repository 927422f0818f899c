/* Stand-in for the outside SDK class com.taobao.android.dex.interpret.ARTUtils (switches class verification on ART); only the members this project calls. Nothing is changed in the VM here. */
package com.taobao.android.dex.interpret;

import android.content.Context;

public class ARTUtils {
    /** Returns false: not set up. */
    public static boolean init(Context context) {
        return false;
    }

    /** Returns false: not done. */
    public static Boolean setVerificationEnabled(boolean enabled) {
        return Boolean.FALSE;
    }
}
