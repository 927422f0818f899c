/* Stand-in for the outside SDK class com.bytedance.common.jato.Jato (VM tuning: class-verify switch, GC blocking, heap shrinking); only the members this project calls. All tuning is a no-op here. */
package com.bytedance.common.jato;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;

public class Jato {
    private static final String TAG = "Jato";

    /** Nothing to set up, as no tuning is done; the third argument is a listener, null in this project. */
    public static void init(Context context, boolean debug, Object listener, ExecutorService executor) {
    }

    public static void disableClassVerify() {
        Log.d(TAG, "disableClassVerify: not done");
    }

    public static void startBlockGc(String scene) {
        Log.d(TAG, "startBlockGc " + scene + ": not done");
    }

    public static void stopBlockGc(String scene) {
        Log.d(TAG, "stopBlockGc " + scene);
    }

    public static void shrinkVM() {
        Log.d(TAG, "shrinkVM: not done");
    }
}
