/* Stand-in for the outside SDK class com.bytedance.mira.helper.ActivityThreadHelper (reads the current ActivityThread); only the members this project calls. */
package com.bytedance.mira.helper;

import java.lang.reflect.Method;

public class ActivityThreadHelper {
    /** android.app.ActivityThread.currentActivityThread(), or null if it cannot be reached. */
    public static Object currentActivityThread() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method m = cls.getDeclaredMethod("currentActivityThread");
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
