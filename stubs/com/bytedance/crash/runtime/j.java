/* Stand-in for the outside SDK class com.bytedance.crash.runtime.j (keeps the printers told about main-looper messages); only the members this project calls. */
package com.bytedance.crash.runtime;

import android.util.Printer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class j {
    private static final j sInstance = new j();

    private final List<Printer> printers = new CopyOnWriteArrayList<>();

    public static j a() {
        return sInstance;
    }

    /** Adds a printer (once). */
    public void a(Printer printer) {
        if (printer != null && !printers.contains(printer)) {
            printers.add(printer);
        }
    }

    /** Removes a printer. */
    public void b(Printer printer) {
        printers.remove(printer);
    }

    public List<Printer> getPrinters() {
        return printers;
    }
}
