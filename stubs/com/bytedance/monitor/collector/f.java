/* Stand-in for the outside SDK class com.bytedance.monitor.collector.f (the performance collector; only passed to hooks here); only what this project uses. */
package com.bytedance.monitor.collector;

public class f {
}
