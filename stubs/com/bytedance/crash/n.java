/* Stand-in for the outside SDK class com.bytedance.crash.n (holder of the crash report tags); only the members this project calls. */
package com.bytedance.crash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class n {
    private static final n sInstance = new n();

    private final Map<String, String> tags = new ConcurrentHashMap<>();

    public static n c() {
        return sInstance;
    }

    /** Live map of the tags added through Npth. */
    public Map<String, String> getTagMap() {
        return tags;
    }
}
