/* Stand-in for the outside SDK class com.bytedance.frameworks.plugin.core.res.MiraResourcesWrapper (plugin Resources wrapper); only the members this project calls. */
package com.bytedance.frameworks.plugin.core.res;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class MiraResourcesWrapper extends Resources {
    public MiraResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    /** The display metrics of the Resources this wrapper was built on. */
    public DisplayMetrics getSuperDisplayMetrics() {
        return super.getDisplayMetrics();
    }
}
