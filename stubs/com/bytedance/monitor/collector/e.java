/* Stand-in for the outside SDK class com.bytedance.monitor.collector.e (app info given to the collector; only passed to hooks here); only what this project uses. */
package com.bytedance.monitor.collector;

public class e {
}
