/* Stand-in for the outside SDK class com.ss.android.deviceregister.utils.a_2 (checks a stored id value); only the members this project calls. */
package com.ss.android.deviceregister.utils;

public final class a_2 {
    private a_2() {
    }

    /** True when the value is usable: not null, not blank. */
    public static boolean a(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
