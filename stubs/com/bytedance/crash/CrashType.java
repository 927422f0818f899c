/* Stand-in for the outside SDK enum com.bytedance.crash.CrashType (kinds of crash reports); only the constants this project uses. */
package com.bytedance.crash;

public enum CrashType {
    ALL,
    JAVA,
    LAUNCH,
    NATIVE,
    ANR,
    OOM,
    ENSURE
}
