/* Stand-in for the outside SDK class com.bytedance.crash.runtime.j (tells printers about main-looper messages); only the members this project calls. This stand-in watches no looper, so a printer is never told. */
package com.bytedance.crash.runtime;

import android.util.Printer;

public class j {
    private static final j sInstance = new j();

    public static j a() {
        return sInstance;
    }

    /** Adds a printer. */
    public void a(Printer printer) {
    }

    /** Removes a printer. */
    public void b(Printer printer) {
    }
}
