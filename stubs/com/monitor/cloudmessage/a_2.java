/* Stand-in for the outside SDK class com.monitor.cloudmessage.a_2 (setup of the remote-command module: context and heap-dump folder); only the members this project calls. */
package com.monitor.cloudmessage;

import android.content.Context;

public final class a_2 {
    private static volatile Context sContext;
    private static volatile String sDumpDir;

    private a_2() {
    }

    public static void a(Context context) {
        sContext = context;
    }

    public static void b(String dumpDirPath) {
        sDumpDir = dumpDirPath;
    }
}
