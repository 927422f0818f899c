/* Stand-in for the outside SDK class com.bytedance.mira.hook.delegate.MiraInstrumentation (the framework's Instrumentation subclass); only the members this project uses. */
package com.bytedance.mira.hook.delegate;

import android.app.Instrumentation;

public class MiraInstrumentation extends Instrumentation {
}
