/* Stand-in for the outside SDK class com.d.a.a_2 (a debug-build helper set up from the application: a(context, isMainProcess, flag).a(flag).a()); only the members this project calls. It only records its settings. */
package com.d.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
    private final Context context;
    private final boolean mainProcess;
    private final boolean first;
    private boolean second;

    private a_2(Context context, boolean mainProcess, boolean first) {
        this.context = context;
        this.mainProcess = mainProcess;
        this.first = first;
    }

    public static a_2 a(Context context, boolean mainProcess, boolean flag) {
        return new a_2(context, mainProcess, flag);
    }

    public a_2 a(boolean flag) {
        second = flag;
        return this;
    }

    public void a() {
        Log.d("DebugHelper", "set up (main process: " + mainProcess + ")");
    }
}
