/* Stand-in for the outside SDK class com.bytedance.mira.reflection.Reflection (hidden-API access); only the members this project calls. */
package com.bytedance.mira.reflection;

import android.content.Context;

public class Reflection {
    /** Nothing to lift here; always reports success (0). */
    public static int unseal(Context context) {
        return 0;
    }
}
