/* Stand-in for the outside SDK class com.bytedance.mira.oat.Dex2OatHelper (oat file naming, checks and the pending-compile record); only the members this project calls. */
package com.bytedance.mira.oat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bytedance.mira.log.MiraLogger;

import java.io.File;

public class Dex2OatHelper {
    private static final String OAT_PREFS = "mira_oat_record";

    /** ART with oat files: API 21 and above. */
    public static boolean isOatRightVersion(int sdkInt) {
        return sdkInt >= 21;
    }

    /** Levels where loading may skip dexopt/dex2oat: API 21 to 28. */
    public static boolean isSkipDexOptAndDex2OatRightVersion(int sdkInt) {
        return sdkInt >= 21 && sdkInt <= 28;
    }

    /** ".odex" from API 26 on, ".dex" before. */
    public static String getOatFileExtension(String sourcePath) {
        return Build.VERSION.SDK_INT >= 26 ? ".odex" : ".dex";
    }

    /** The source file's name with its extension replaced, e.g. "base.apk" gives "base.odex". */
    public static String getOatFileName(String sourcePath) {
        String name = new File(sourcePath).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name + getOatFileExtension(sourcePath);
    }

    /** True when every source has a valid ELF oat file in optimizedDir. */
    public static boolean isOatFileUsedFull(boolean singleSource, String optimizedDir, String... sourcePaths) {
        if (optimizedDir == null || sourcePaths == null || sourcePaths.length == 0) {
            return false;
        }
        for (String source : sourcePaths) {
            if (source == null || source.isEmpty()) {
                return false;
            }
            File oat = new File(optimizedDir, getOatFileName(source));
            if (!ShareElfFile.checkElfFile(oat)) {
                return false;
            }
        }
        return true;
    }

    /** Package name to plugin version (Integer) of installed plugins still waiting for a full compile. */
    public static SharedPreferences getOatSharedPreferences(Context context) {
        return context.getSharedPreferences(OAT_PREFS, Context.MODE_PRIVATE);
    }

    /** Compiling is left to the runtime here; this only logs the request. */
    public static void fullDex2Oat(String optimizedDir, String sourceDir) {
        MiraLogger.d("mira/oat", "fullDex2Oat requested, optimizedDir=" + optimizedDir + ", sourceDir=" + sourceDir);
    }
}
