/* Stand-in for the outside SDK interface com.bytedance.crash.AttachUserData (extra key/values attached to a crash report); only the members this project implements. */
package com.bytedance.crash;

import java.util.Map;

public interface AttachUserData {
    Map<? extends String, ? extends String> getUserData(CrashType crashType);
}
