/* Stand-in for the outside SDK class com.bytedance.common.utility.android.ManifestData (reads <meta-data> of the app manifest); only the members this project calls. */
package com.bytedance.common.utility.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestData {
    private static Bundle metaData(Context context) {
        if (context == null) return null;
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when absent; a number stored by the manifest parser is returned as text. */
    public static String getString(Context context, String key) {
        Bundle b = metaData(context);
        if (b == null) return null;
        Object v = b.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** 0 when absent or not a number. */
    public static int getInt(Context context, String key) {
        Bundle b = metaData(context);
        if (b == null) return 0;
        Object v = b.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) {
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }
}
