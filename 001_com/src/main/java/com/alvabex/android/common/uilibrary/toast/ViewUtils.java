package com.alvabex.android.common.uilibrary.toast;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * bringToFront is skipped when the view is already the last child, avoiding a needless reorder
     * of its parent.
     */
    public static void bringToFrontIfNeeded(View targetView) {
        if (null == targetView) {
            return;
        }

        if (!isLastChild(targetView)) {
            targetView.bringToFront();
        }
    }

    /**
     * Is view last child of its parent
     *
     * @param targetView the view to get index from
     * @return true if is last child
     */
    public static boolean isLastChild(View targetView) {
        if (null == targetView) {
            return false;
        }

        // With no ViewGroup parent this is false, so bringToFrontIfNeeded still calls
        // bringToFront.
        if (targetView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) targetView.getParent();
            return parent.indexOfChild(targetView) == (parent.getChildCount() - 1);
        }

        return false;
    }
}
