/* Stand-in for the outside SDK class com.bytedance.mira.multidex.PluginMultiDex (secondary dex install); only the members this project calls. */
package com.bytedance.mira.multidex;

import android.content.Context;

import com.bytedance.mira.log.MiraLogger;

public class PluginMultiDex {
    /** Nothing to install: all classes are already on the app class path. */
    public static void install(Context context) {
        MiraLogger.d("mira/multidex", "install: classes already on the class path");
    }
}
