/* Stand-in for the outside SDK interface com.bytedance.platform.horae.b (callbacks of the ANR-reducing scheduler: error, init done, begin time, component dispatch); only the members this project calls. */
package com.bytedance.platform.horae;

public interface b {
    void a(Throwable throwable);

    void a();

    void a(int beginTime);

    void a(String component, int id, long duration);
}
