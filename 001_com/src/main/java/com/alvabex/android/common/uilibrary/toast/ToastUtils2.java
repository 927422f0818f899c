/*
 * Shows short messages by first trying SnackBarHelper and falling back to a platform Toast when
 * that reports failure. Every show method leads to showTextFull, except showToast/showToastView
 * (Toast only) and showList (a multi-line Toast). lastShownType and currentToast record which kind
 * was shown last, so showing one kind removes the other. A snackbar cancels the tracked toast, and
 * a toast dismisses the current snackbar and cancels the previous toast.
 */
package com.alvabex.android.common.uilibrary.toast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.UIUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.common.DensityCompat;
import com.alvabex.android.common.uilibrary.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ToastUtils2 {
    /**
     * Weak, so a discarded toast can be collected; cancelCurrentToast resets it to null.
     */
    private static WeakReference<Toast> currentToast = null;
    private static final int TOAST_TYPE_NONE = -1;
    private static final int TOAST_TYPE_TOAST = 0;
    private static final int TOAST_TYPE_SNACKBAR = 1;
    /**
     * Starts at TOAST_TYPE_NONE, so the first show of either kind removes nothing.
     */
    private static int lastShownType = TOAST_TYPE_NONE;

    /**
     * Only this value maps to the short snackbar timing in showTextFull; every other duration maps
     * to the default one.
     */
    private static int shortDuration = Toast.LENGTH_SHORT;
    private static int defaultDuration = Toast.LENGTH_LONG;


    public static void showResource(Context activity, int resId, int duration) {
        if (activity == null || activity.getResources() == null) {
            return;
        }
        showText(activity, activity.getResources().getString(resId), duration);
    }

    public static void showResourceDefault(Context activity, int resId) {
        showResource(activity, resId, defaultDuration);
    }

    /**
     * duration 为shortDuration时snackbar显示1.5秒
     */
    public static void showText(Context activity, CharSequence text, int duration) {
        showTextInView(activity, text, duration, null);
    }

    public static void showResourceInView(Context activity, int resId, View baseView) {
        if (activity == null || activity.getResources() == null) {
            return;
        }
        showTextInView(activity, activity.getResources().getString(resId), defaultDuration, baseView);
    }

    public static void showTextCustom(Context activity, CharSequence text, int gravity) {
        showTextFull(activity, text, defaultDuration, null, gravity, null);
    }

    /**
     * 指定布局显示,并且控制显示时长
     *
     * @param baseView 指定布局 null 表示根布局
     */
    public static void showTextInView(Context activity, CharSequence text, int duration, View baseView) {
        showTextFull(activity, text, duration, baseView, 0, null);
    }

    /**
     * 指定布局显示，需要指定位置，指定时长
     *
     * @param baseView 布局
     * @param gravity  显示位置
     */
    public static void showTextInViewAt(Context activity, CharSequence text, int duration, View baseView,
                                        int gravity) {
        showTextFull(activity, text, duration, baseView, gravity, null);
    }

    public static void showTextFull(Context activity, CharSequence text, int duration,
                                    View baseView, int gravity, int[] eventListener) {
        // Duration is reduced to two cases: shortDuration becomes -1 (1500) and anything else
        // becomes 0 (2750), e.g. LENGTH_LONG or 5000 both give 2750. resId 0 keeps text as given.
        boolean ret = SnackBarHelper.show(baseView, 0, text, duration == shortDuration ? -1 : 0, gravity, eventListener);
        // A true result counts as shown, including one from a re-post off the main thread. Only
        // false falls back to a Toast with the original duration.
        if (ret) {
            if (lastShownType == TOAST_TYPE_TOAST) {
                cancelCurrentToast();
            }
            lastShownType = TOAST_TYPE_SNACKBAR;
            return;
        }
        // The fallback drops baseView, gravity and eventListener; showToastView always places the
        // toast bottom-center.
        showToast(activity, text, duration);
    }


    /**
     * 显示消息，并且添加交互事件
     */
    public static void showTextWithOffsets(Context activity, CharSequence text, int duration, int[] eventListener) {
        showTextFull(activity, text, duration, null, 0, eventListener);

    }


    /**
     * 用Toast控件显示消息
     */
    public static void showToast(Context activity, CharSequence text, int duration) {
        showToastView(activity, text, duration, null);
    }

    /**
     * @param gravity {@link android.view.Gravity}
     */
    public static void showTextAt(Context activity, CharSequence text, int duration, int[] offsets, int gravity) {
        showTextFull(activity, text, duration, null, gravity, offsets);
    }

    //show toast
    public static void showToastView(Context activity, CharSequence text, int duration, View contentView) {
        if (activity == null || activity.getResources() == null) {
            return;
        }
        try {
            // A caller-supplied view is used as is and text is ignored. Otherwise the view tagged
            // toast_tag in the inflated layout receives the text.
            if (contentView == null) {
                contentView = LayoutInflater.from(activity).inflate(R.layout.rb, null);
                TextView tv = (TextView) contentView.findViewWithTag("toast_tag");
                if (tv != null) {
                    tv.setText(text);
                }
            }

            Toast toast = new Toast(activity);
            toast.setDuration(duration);
            toast.setView(contentView);
            ToastViewHelper.prepare(contentView);
            UIUtils.dip2Px(BaseApplication.getInst(), 60);
            // Bottom-center with a y offset of 90 dp, e.g. 270 px at density 3.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dipToPx(90));
            // Order matters: the old snackbar and old toast are removed before the new toast
            // becomes current, otherwise cancelCurrentToast would cancel the new one.
            if (lastShownType == TOAST_TYPE_SNACKBAR) {
                SnackBarHelper.dismiss();
            }
            cancelCurrentToast();
            lastShownType = TOAST_TYPE_TOAST;
            currentToast = new WeakReference<Toast>(toast);
            toast.show();
        } catch (Exception e) {
            Logger.throwException(e);
        }
    }

    public static void showTextDefault(Context activity, CharSequence s) {
        showText(activity, s, defaultDuration);
    }


    public static void showList(Context activity, ArrayList<CharSequence> charSequences) {
        showListWithDuration(activity, charSequences, defaultDuration);
    }

    /**
     * Builds one white single-line TextView per entry and shows them together as a Toast. It
     * leaves lastShownType and currentToast untouched, so it neither cancels other messages nor is
     * cancelled by them.
     */
    private static void showListWithDuration(Context activity, ArrayList<CharSequence> contents, int duration) {
        if (activity == null || activity.getResources() == null) {
            return;
        }
        try {
            View contentView = LayoutInflater.from(activity).inflate(R.layout.rc, null);
            LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.aik);

            int shadowRadius = DensityCompat.dp2px(4);
            int sidePadding = DensityCompat.dp2px(24);
            int textPadding = DensityCompat.dp2px(2);
            int minWidth = DensityCompat.dp2px(100);
            // Every entry but the last gets 2 dp of bottom padding, so spacing appears only
            // between lines. An empty list yields a toast with only the background.
            for (int i = 0, size = contents.size(); i < size; i++) {
                TextView textView = new TextView(activity);
                textView.setText(contents.get(i));
                textView.setTextSize(20);
                textView.setSingleLine();
                textView.setShadowLayer(shadowRadius, 0, 0, Color.parseColor("#80000000"));
                if (i == contents.size() - 1) {
                    textView.setPadding(sidePadding, 0, sidePadding, 0);
                } else {
                    textView.setPadding(sidePadding, 0, sidePadding, textPadding);
                }
                textView.setTextColor(Color.parseColor("#ffffff"));
                textView.setMinWidth(minWidth);
                textView.setGravity(Gravity.CENTER);
                layout.addView(textView);
            }
            layout.setBackground(activity.getResources().getDrawable(R.drawable.ahb));

            Toast toast = new Toast(activity);
            toast.setDuration(duration);
            toast.setView(contentView);
            ToastViewHelper.prepare(contentView);
            toast.show();
        } catch (Exception e) {
            Logger.throwException(e);
        }
    }

    /**
     * Prefers DensityCompat's density and falls back to the display density when that is zero or
     * negative. Rounds half up, e.g. 90 dp at 2.75 gives 248 px; 0 dip returns 0 directly.
     */
    public static int dipToPx(float dip) {
        float density = 0.0F;
        density = DensityCompat.getCompatDensity();
        if (density <= 0.0F) {
            density = BaseApplication.getInst().getResources().getDisplayMetrics().density;
        }

        return (int) (dip != 0.0F ? density * dip + 0.5F : 0.0F);
    }

    /**
     * The view is hidden and the toast cancelled. The reference is reset to null whether or not
     * the toast was still reachable, so a second call does nothing.
     */
    private static void cancelCurrentToast() {
        if (null != currentToast) {
            Toast currentToastStrongReference = currentToast.get();
            if (null != currentToastStrongReference) {
                UIUtils.setViewVisibility(currentToastStrongReference.getView(), View.GONE);
                currentToastStrongReference.cancel();
            }
            currentToast = null;
        }
    }
}
