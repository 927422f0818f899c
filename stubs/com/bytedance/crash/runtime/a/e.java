/* Stand-in for the outside SDK class com.bytedance.crash.runtime.a.e (hands a report to the registered crash callbacks' pipeline); only the members this project calls. */
package com.bytedance.crash.runtime.a;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.entity.d;

import java.util.ArrayList;
import java.util.List;

public class e {
    private static final e sInstance = new e();

    private final List<Object[]> reports = new ArrayList<>();

    public static e a() {
        return sInstance;
    }

    /** Records the report with its type; nothing is uploaded by this stand-in. */
    public synchronized void a(CrashType type, d entity) {
        reports.add(new Object[]{type, entity});
    }

    public synchronized List<Object[]> getReports() {
        return new ArrayList<>(reports);
    }
}
