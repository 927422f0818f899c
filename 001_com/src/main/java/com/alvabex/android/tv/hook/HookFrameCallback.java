/*
 * Frame callback whose a method ignores the durations it receives.
 */
package com.alvabex.android.tv.hook;

import com.bytedance.monitor.collector.d;

public class HookFrameCallback implements d.a_2 {
    @Override
    public void a(long[] durations) {

    }
}
