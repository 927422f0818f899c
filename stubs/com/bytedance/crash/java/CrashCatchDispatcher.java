/* Stand-in for the outside SDK class com.bytedance.crash.java.CrashCatchDispatcher (default uncaught-exception handler: tells the crash callbacks, then forwards to the previous one); only the members this project calls. */
package com.bytedance.crash.java;

import android.util.Log;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;

public class CrashCatchDispatcher implements Thread.UncaughtExceptionHandler {
    private static final CrashCatchDispatcher sInstance = new CrashCatchDispatcher();

    // Read by the host by reflection under exactly this name.
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashCatchDispatcher() {
    }

    public static CrashCatchDispatcher getInstance() {
        return sInstance;
    }

    /** Becomes the default handler, keeping the previous one to forward to. Repeated calls are no-ops. */
    public synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current == this) {
            return;
        }
        mDefaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CrashType type = CrashType.JAVA;
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof OutOfMemoryError) {
                type = CrashType.OOM;
            }
        }
        try {
            Npth.notifyCrash(type, Log.getStackTraceString(throwable), thread);
        } catch (Throwable ignored) {
            // a failing callback must not keep the crash from the previous handler
        }
        Thread.UncaughtExceptionHandler next = mDefaultHandler;
        if (next != null && next != this) {
            next.uncaughtException(thread, throwable);
        } else {
            // No previous handler: print the trace, as the runtime's own fallback does (the thread
            // group's would hand the exception back to this default handler).
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }
}
