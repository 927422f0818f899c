/* Stand-in for the outside SDK class com.ss.android.usergrowth.a_2 (reads an install-track string from the app package); only the members this project calls. */
package com.ss.android.usergrowth;

public final class a_2 {
    private a_2() {
    }

    /** No track is packed into this build's apk, so there is nothing to read: returns "". */
    public static String a(String packageCodePath) {
        return "";
    }
}
