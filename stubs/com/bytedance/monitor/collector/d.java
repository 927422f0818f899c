/* Stand-in for the outside SDK class com.bytedance.monitor.collector.d (a collector of frame durations; only passed to hooks here) with its frame callback a_2; only what this project uses. */
package com.bytedance.monitor.collector;

public class d {
    public interface a_2 {
        void a(long[] durations);
    }
}
