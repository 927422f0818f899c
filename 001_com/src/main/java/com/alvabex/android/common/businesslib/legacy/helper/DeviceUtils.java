/*
 * Static helpers for a manufacturer check, an SDK level check and building a StatFs for a path.
 */
package com.alvabex.android.common.businesslib.legacy.helper;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.facebook.common.internal.Throwables;

import java.io.File;

public class DeviceUtils {

    /**
     * Compares Build.MANUFACTURER to a fixed name, ignoring case; a null or empty manufacturer
     * gives false.
     */
    public static boolean isSkyworthDevice() { return TextUtils.isEmpty(Build.MANUFACTURER)?false:Build.MANUFACTURER.equalsIgnoreCase("SkyworthDigitalRT"); }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns null for a null or missing path, or when StatFs rejects the path with
     * IllegalArgumentException; any other Throwable is rethrown unchecked through
     * Throwables.propagate.
     */
    public static StatFs getStatFs(File path) {
        if(path!=null && path.exists()) {
            try {
                return new StatFs(path.getAbsolutePath());
            } catch(IllegalArgumentException statFsError) {
                return null;
            } catch (Throwable t) {
                throw Throwables.propagate(t);
            }
        }

        return null;
    }

}
