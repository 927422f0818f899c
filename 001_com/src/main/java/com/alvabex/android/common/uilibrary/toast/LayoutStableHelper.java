/*
 * Sets the layout-stable bit on an activity's decor view while keeping its other system UI
 * visibility bits as they are.
 */
package com.alvabex.android.common.uilibrary.toast;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * 为activity的decorView添加SYSTEM_UI_FLAG_LAYOUT_STABLE标志
 */
public final class LayoutStableHelper {
    public static void setLayoutStable(Activity activity) {
        if (null == activity) {
            return;
        }
        // Devices below API level 16 are left untouched.
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }
        Window window = activity.getWindow();
        if (null == window) {
            return;
        }
        View decorView;
        // A null decor view or any Throwable from getDecorView ends the call without changes.
        try {
            decorView = window.getDecorView();
            if (null == decorView) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        int flag = decorView.getSystemUiVisibility();
        final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 0x100;
        // The write is skipped when the bit is already present, e.g. visibility 0x104 already
        // holds 0x100.
        if ((flag & SYSTEM_UI_FLAG_LAYOUT_STABLE) == SYSTEM_UI_FLAG_LAYOUT_STABLE) {
            return;
        }
        // OR keeps the existing bits, so 0x4 becomes 0x104.
        decorView.setSystemUiVisibility(flag | SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
