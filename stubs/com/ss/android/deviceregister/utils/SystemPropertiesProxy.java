/* Stand-in for the outside SDK class com.ss.android.deviceregister.utils.SystemPropertiesProxy (reads android.os.SystemProperties by reflection); only the members this project calls. */
package com.ss.android.deviceregister.utils;

import java.lang.reflect.Method;

public class SystemPropertiesProxy {
    public SystemPropertiesProxy() {
    }

    /** The property value, or def when it is unset or cannot be read. */
    public String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            String v = (String) m.invoke(null, key, def);
            return v == null ? def : v;
        } catch (Throwable t) {
            return def;
        }
    }
}
