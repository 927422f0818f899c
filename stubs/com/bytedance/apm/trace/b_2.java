/* Stand-in for the outside SDK class com.bytedance.apm.trace.b_2 (launch trace: start, spans, end); only the members this project calls. */
package com.bytedance.apm.trace;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private static final String TAG = "LaunchTrace";
    private static final Map<String, Long> sSpanStarts = new HashMap<>();
    private static volatile long sTraceStart;

    /** Starts the launch trace. */
    public static synchronized void a() {
        sTraceStart = SystemClock.elapsedRealtime();
        sSpanStarts.clear();
    }

    /** Starts a span of a module. */
    public static synchronized void a(String module, String step) {
        sSpanStarts.put(module + "#" + step, SystemClock.elapsedRealtime());
    }

    /** Ends a span of a module and logs its length. */
    public static synchronized void b(String module, String step) {
        Long start = sSpanStarts.remove(module + "#" + step);
        if (start != null) {
            Log.d(TAG, module + "/" + step + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    /** Ends the trace with a launch type; traces longer than maxMs are dropped. */
    public static void a(int launchType, String endPage, long maxMs) {
        end(String.valueOf(launchType), endPage, maxMs);
    }

    /** Ends the trace with a named launch type; traces longer than maxMs are dropped. */
    public static void a(String launchName, String endPage, long maxMs) {
        end(launchName, endPage, maxMs);
    }

    private static void end(String type, String endPage, long maxMs) {
        if (sTraceStart == 0) {
            return;
        }
        long cost = SystemClock.elapsedRealtime() - sTraceStart;
        sTraceStart = 0;
        if (cost <= maxMs) {
            Log.d(TAG, "launch " + type + " ended at " + endPage + ": " + cost + " ms");
        }
    }
}
