/*
 * Shows messages as CommonSnackBar instances inside a container found from a given view or from
 * the top alive activity. show resolves the container, picks the text, maps the duration, shows
 * the bar, then records it in two places. currentSnackBar feeds the shared dismissRunnable, which
 * a delayed post or dismiss() runs. snackBarContainer is a weak collection tagged by activity
 * hash, which lets removeForActivity find the bar's view by tag. show and removeForActivity
 * re-post themselves to the main thread, but dismiss() runs on the caller's thread.
 */
package com.alvabex.android.common.uilibrary.toast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.common.utility.collection.WeakContainer;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.common.uilibrary.R;
import com.alvabex.android.common.uilibrary.snackbar.CommonSnackBar;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * 用CommonSnackBar显示消息, 供{@link ToastUtils2}调用
 */
public final class SnackBarHelper {
    /**
     * Weak handle to the most recently shown bar; dismissRunnable reads it and then clears it.
     */
    static WeakReference<CommonSnackBar> currentSnackBar;
    /**
     * Created lazily in trackSnackBar, it holds at most one bar per activity-hash tag, plus
     * collected entries until the next sweep removes them.
     */
    private static WeakContainer<CommonSnackBar> snackBarContainer;
    /**
     * Dismisses only if the bar is still shown, but clears the reference either way, so a second
     * run does nothing.
     */
    private static final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (null == currentSnackBar) {
                return;
            }
            CommonSnackBar snackBar = currentSnackBar.get();
            if (null == snackBar) {
                return;
            }
            if (snackBar.isShown()) {
                snackBar.dismiss();
            }
            currentSnackBar.clear();
        }
    };

    /**
     * 查找用于显示snackbar的容器view, view为null时使用顶部activity的decorView
     */
    private static View findContainerView(View view) {
        // With no view given, the decor view of the top alive activity is used; if there is none,
        // no container exists and show returns false.
        if (null == view) {
            Activity topAct = ActivityTracker.getTopAliveActivity();
            if (null != topAct) {
                view = topAct.getWindow().getDecorView();
            }
        }
        if (null == view) {
            return null;
        }
        // A CoordinatorLayout or the content FrameLayout is used as is, without searching the
        // root.
        if (view instanceof CoordinatorLayout) {
            return view;
        }
        if (view.getId() == android.R.id.content && view instanceof FrameLayout) {
            return view;
        }

        // Otherwise the search starts from the root. A CoordinatorLayout with id R.id.ki wins and
        // is moved to the end of its parent's children if it is not already last. Next comes the
        // content FrameLayout, and if neither matches, the original view is returned.
        View rootView = view.getRootView();
        if (null != rootView) {
            View targetView = null;
            final int COORDINATOR_LAYOUT_ID = R.id.ki;
            View coordinatorLayout = rootView.findViewById(COORDINATOR_LAYOUT_ID);
            if (coordinatorLayout instanceof CoordinatorLayout) {
                ViewUtils.bringToFrontIfNeeded(coordinatorLayout);
                targetView = coordinatorLayout;
            } else {
                View decorContainer = rootView.findViewById(android.R.id.content);
                if (decorContainer instanceof FrameLayout) {
                    targetView = decorContainer;
                }
            }
            if (null != targetView) {
                view = targetView;
            }
        }
        return view;
    }

    /**
     * @param view       用于查找容器的view, null表示顶部activity
     * @param resId      大于0时使用该字符串资源替代message
     * @param message    显示的字符串内容
     * @param duration   显示时长
     * @param gravity    显示位置
     * @param crossEvent 交互事件配置
     * @return false表示失败
     */
    public static boolean show(final View view, final int resId,
                               final CharSequence message, final int duration, final int gravity,
                               final int[] crossEvent) {
        // Off the main thread the call re-posts itself and reports true at once, whatever the
        // later run returns.
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isUiThread) {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(view, resId, message, duration, gravity, crossEvent);
                }
            });
            return true;
        }
        View container = findContainerView(view);
        if (null == container) {
            return false;
        }
        CharSequence sequence = message;
        // A positive resId overrides message, and the string is read from the container's
        // resources.
        if (resId > 0) {
            sequence = container.getResources().getString(resId);
        }
        // Null or empty text shows nothing and returns false.
        if (TextUtils.isEmpty(sequence)) {
            return false;
        }
        // Both branches run the same steps. In debug an exception propagates to the caller,
        // otherwise it is caught and show returns false.
        boolean isDebug = Logger.debug();
        if (isDebug) {
            // Duration mapping: -1 gives 1500, any positive value is kept (3000 stays 3000), and
            // 0, -2 or any other negative gives 2750.
            int showDuration = duration == -1 ? 1500 :
                    (duration != 0 && duration != -2 && duration > 0) ? duration : 2750;
            CommonSnackBar snackBar = CommonSnackBar.make(container, sequence, showDuration, gravity);
            snackBar.setCrossEvent(crossEvent);
            snackBar.getView();
            snackBar.show();
            trackSnackBar(snackBar);
            currentSnackBar = new WeakReference<>(snackBar);
            Handler handler = MainThreadHandler.getMainHandler();
            // Removing the pending runnable first leaves only the newest bar's timer. With 1500
            // the fallback dismiss runs 2500 ms after show.
            handler.removeCallbacks(dismissRunnable);
            handler.postDelayed(dismissRunnable, showDuration + 1000);
        } else {
            try {
                int showDuration = duration == -1 ? 1500 :
                        (duration != 0 && duration != -2 && duration > 0) ? duration : 2750;
                CommonSnackBar snackBar = CommonSnackBar.make(container, sequence, showDuration, gravity);
                snackBar.setCrossEvent(crossEvent);
                snackBar.getView();
                snackBar.show();
                trackSnackBar(snackBar);
                currentSnackBar = new WeakReference<>(snackBar);
                Handler handler = MainThreadHandler.getMainHandler();
                handler.removeCallbacks(dismissRunnable);
                handler.postDelayed(dismissRunnable, showDuration + 1000);
            } catch (Throwable e) {
                if (Logger.debug()) {
                    Logger.throwException(e);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 以所属activity的hashCode标记snackbar并记录, 同一activity只保留最新的snackbar
     */
    private static void trackSnackBar(CommonSnackBar snackBar) {
        if (null == snackBar) {
            return;
        }
        // Bars whose view context does not unwrap to an Activity stay untracked and untagged.
        Activity activity = findActivity(snackBar.getView().getContext());
        if (null == activity) {
            return;
        }
        int key = activity.hashCode();
        // The tag is the activity's hash as an Integer; removeForActivity looks the view up by
        // this same value.
        snackBar.getView().setTag(key);
        if (null == snackBarContainer) {
            snackBarContainer = new WeakContainer<>();
        }
        // One pass drops collected entries and any earlier bar with the same key, so the new bar
        // becomes the only one for its activity.
        Iterator<CommonSnackBar> iterator = snackBarContainer.iterator();
        while (iterator.hasNext()) {
            CommonSnackBar sb = iterator.next();
            if (null == sb) {
                iterator.remove();//clean
                continue;
            }
            Object tag = sb.getView().getTag();
            if (tag instanceof Integer && key == (Integer) tag) {
                iterator.remove();
            }
        }
        snackBarContainer.add(snackBar);
    }

    /**
     * Detaches the view tagged with activity.hashCode(), searching below the container found for
     * the current top alive activity, after hopping to the main thread if needed.
     */
    public static void removeForActivity(final Activity activity) {
        if (null == activity) {
            return;
        }
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isUiThread) {
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    removeForActivity(activity);
                }
            });
            return;
        }
        View container = findContainerView(null);
        if (null == container) {
            return;
        }
        UIUtils.detachFromParent(container.findViewWithTag(activity.hashCode()));
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity appears; any other context type
     * yields null.
     */
    private static Activity findActivity(Context context) {
        if (null == context) {
            return null;
        }
        if (Activity.class.isInstance(context)) {
            return (Activity) context;
        }
        if (ContextWrapper.class.isInstance(context)) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * 立即隐藏当前显示的snackbar
     */
    public static void dismiss() {
        // Runs synchronously on the calling thread. The delayed copy already posted stays queued
        // and later finds the reference cleared.
        dismissRunnable.run();
    }
}
