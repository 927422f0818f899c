/* Stand-in for the outside SDK class com.bytedance.crash.runtime.a.e (hands a report to the crash SDK's upload pipeline); only the members this project calls. */
package com.bytedance.crash.runtime.a;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.entity.d;

public class e {
    private static final e sInstance = new e();

    public static e a() {
        return sInstance;
    }

    /** Nothing is uploaded by this stand-in: the report is dropped. */
    public void a(CrashType type, d entity) {
    }
}
