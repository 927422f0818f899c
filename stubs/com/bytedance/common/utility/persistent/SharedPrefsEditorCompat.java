/* Stand-in for the outside SDK class com.bytedance.common.utility.persistent.SharedPrefsEditorCompat (asynchronous prefs commit); only the members this project calls. */
package com.bytedance.common.utility.persistent;

import android.content.SharedPreferences;

public class SharedPrefsEditorCompat {
    public static void apply(SharedPreferences.Editor editor) {
        if (editor != null) editor.apply();
    }
}
