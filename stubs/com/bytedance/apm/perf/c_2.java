/* Stand-in for the outside SDK class com.bytedance.apm.perf.c_2 (a collector plugin of the performance monitor, only passed to hooks); only what this project uses. */
package com.bytedance.apm.perf;

public class c_2 {
}
