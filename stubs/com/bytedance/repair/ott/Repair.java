/* Stand-in for the outside SDK class com.bytedance.repair.ott.Repair (native crash work-arounds for old TV systems); only the members this project calls. Both fixes are no-ops here. */
package com.bytedance.repair.ott;

import android.util.Log;

public class Repair {
    public static void fixStageFright4() {
        Log.d("Repair", "fixStageFright4: not done");
    }

    public static void fixSkPaintDestructor4(int cacheLength) {
        Log.d("Repair", "fixSkPaintDestructor4(" + cacheLength + "): not done");
    }
}
