/* Stand-in for the outside SDK interface com.bytedance.apm.core.b (supplies dynamic params to the performance monitor: header map, session tag, a number); only the members this project calls. */
package com.bytedance.apm.core;

import java.util.Map;

public interface b {
    Map<String, String> a();

    String b();

    long c();
}
