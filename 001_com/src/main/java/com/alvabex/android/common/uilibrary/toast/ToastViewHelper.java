package com.alvabex.android.common.uilibrary.toast;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Readies a toast's view before show.
 */
final class ToastViewHelper {

    /**
     * On Android 7.1 a toast adds its window through its view's application context, and a toast
     * whose window token has gone throws BadTokenException there. The view's context is wrapped in
     * a SafeToastContext, whose window manager drops that failure.
     */
    static void prepare(View view) {
        if (view == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            Field field = View.class.getDeclaredField("mContext");
            field.setAccessible(true);
            field.set(view, new SafeToastContext(view.getContext()));
        } catch (Throwable ignored) {
        }
    }
}
