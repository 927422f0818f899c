/* Stand-in for the outside SDK class com.taobao.android.runtime.DalvikUtils (switches class verification on Dalvik); only the members this project calls. Nothing is changed in the VM here. */
package com.taobao.android.runtime;

public class DalvikUtils {
    /** Returns false: not done. */
    public static boolean setVerificationEnabled(boolean enabled) {
        return false;
    }
}
