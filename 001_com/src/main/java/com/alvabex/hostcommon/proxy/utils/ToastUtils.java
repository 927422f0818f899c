/*
 * Static facade that hands every toast or snackbar request straight to ToastUtils2 or
 * SnackBarHelper, adding no checks, defaults or state of its own. The overloads differ only in
 * which arguments they take: text or a string resource id, plus an optional duration, container
 * view, vertical offset, margins array or drawable resource. Each overload maps onto one matching
 * ToastUtils2 entry point. The NewProxy annotation carries a version value per method, and nothing
 * here reads it. Null or invalid arguments reach the target helper unchanged, so that helper
 * decides how they are handled.
 */
package com.alvabex.hostcommon.proxy.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.alvabex.android.common.uilibrary.toast.SnackBarHelper;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;

public class ToastUtils {

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, CharSequence text) {
        ToastUtils2.showTextDefault(context, text);
    }

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, CharSequence text, int duration) {
        ToastUtils2.showText(context, text, duration);
    }

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, int resourceId, int duration) {
        ToastUtils2.showResource(context, resourceId, duration);
    }

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, CharSequence text,
            int duration, View container) {
        ToastUtils2.showTextInView(context, text, duration, container);
    }

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, int resourceId, View container) {
        ToastUtils2.showResourceInView(context, resourceId, container);
    }

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, CharSequence text,
            int duration, View container, int yOffset) {
        ToastUtils2.showTextInViewAt(context, text, duration, container, yOffset);
    }

    @NewProxy(version = 313)
    public static void showCenterToast(Context context, int resourceId) {
        ToastUtils2.showResourceDefault(context, resourceId);
    }

    @NewProxy(version = 313)
    public static void showCenterToastWithMargins(Context context, CharSequence text,
            int duration, int[] margins) {
        // The margins array is passed by reference with no length or null check, so its expected
        // layout is whatever ToastUtils2.showTextWithOffsets requires.
        ToastUtils2.showTextWithOffsets(context, text, duration, margins);
    }

    @NewProxy(version = 374)
    public static void showCenterToastWithMarginsAndDrawable(Context context, CharSequence text,
                                                             int duration, int [] margins,
                                                             int drawableRes) {
        ToastUtils2.showTextAt(context, text, duration, margins, drawableRes);
    }

    @NewProxy(version = 374)
    public static void showCenterToastWithDrawable(Context context, CharSequence text, int drawableRes) {
        ToastUtils2.showTextCustom(context, text, drawableRes);
    }

    @NewProxy(version = 360)
    public static void showSystemCenterToast(Context context, CharSequence text, int duration) {
        ToastUtils2.showToast(context,text,duration);
    }

    @NewProxy(version = 360)
    public static void showSystemCenterToast(Context context, int duration, View view) {
        // This overload takes no text, so an empty string is supplied alongside the caller's
        // duration and view.
        ToastUtils2.showToastView(context,"",duration,view);
    }


    @NewProxy(version = 313)
    public static void dismissSnackBarImmediate(Activity activity) {
        // Unlike the other methods, this one calls SnackBarHelper and asks it to remove the
        // snackbar tied to the given activity.
        SnackBarHelper.removeForActivity(activity);
    }
}
