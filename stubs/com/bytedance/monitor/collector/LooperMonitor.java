/* Stand-in for the outside SDK class com.bytedance.monitor.collector.LooperMonitor (watches main-looper messages); only what this project uses: the sInited flag it sets by reflection. */
package com.bytedance.monitor.collector;

public class LooperMonitor {
    /** Set to true (by reflection in the project) to keep the monitor from starting. */
    private static boolean sInited;
}
