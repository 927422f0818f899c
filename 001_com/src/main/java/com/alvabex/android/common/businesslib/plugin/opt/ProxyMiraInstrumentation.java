/*
 * Instrumentation hook that wraps activity creation so that any Throwable from the normal path,
 * including errors such as a missing class, yields a FallbackActivity instead of a crash.
 */
package com.alvabex.android.common.businesslib.plugin.opt;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.mira.hook.delegate.MiraInstrumentation;

/**
 * Returns a FallbackActivity when the requested activity cannot be instantiated.
 */
public class ProxyMiraInstrumentation extends MiraInstrumentation {

    /**
     * Extra key under which FallbackActivity hands the failed launch intent to the main activity.
     */
    public static final String HOOK_INTENT = "proxy_instrumentation_hook_intent";

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent) {
        try {
            return super.newActivity(cl, className, intent);
        } catch (Throwable throwable) {
            final FallbackActivity fallbackActivity = new FallbackActivity();
            fallbackActivity.setClassName(className);
            fallbackActivity.setOriginalIntent(intent);
            return fallbackActivity;
        }
    }
}
