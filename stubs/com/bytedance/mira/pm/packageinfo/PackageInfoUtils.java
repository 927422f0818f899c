/* Stand-in for the outside SDK class com.bytedance.mira.pm.packageinfo.PackageInfoUtils (reads a plugin file's package info); only the members this project calls. */
package com.bytedance.mira.pm.packageinfo;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.bytedance.mira.Mira;

import java.io.File;

public class PackageInfoUtils {
    /** The archive's package info from the platform PackageManager, or null when it cannot be read. */
    public static PackageInfo getPackageInfo(File file) {
        Context context = Mira.getAppContext();
        if (context == null || file == null || !file.isFile()) {
            return null;
        }
        return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
    }
}
