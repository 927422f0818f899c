/* Stand-in for the outside SDK class com.bytedance.common.utility.UIUtils (view and dimension helpers); only the members this project calls. */
package com.bytedance.common.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class UIUtils {
    public static float dip2Px(Context context, float dp) {
        if (context == null) return dp;
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Sets the visibility only when it differs; a null view is ignored. */
    public static void setViewVisibility(View view, int visibility) {
        if (view == null || view.getVisibility() == visibility) return;
        view.setVisibility(visibility);
    }

    public static void detachFromParent(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
