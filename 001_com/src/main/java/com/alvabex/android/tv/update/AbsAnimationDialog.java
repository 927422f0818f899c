/*
 * Base full-screen dialog that animates one subclass-chosen view in on show and out on dismiss.
 * Subclasses supply the layout id and the animated view. onCreate sets the content, strips the
 * window decor and calls the applyFullscreenFlag hook, which subclasses can use to bind views. The
 * show animation is an AnimatorSet: either a scale pop or a vertical slide. The dismiss animation
 * is a view ScaleAnimation whose end callback performs the real dismiss. Both animations are
 * cached behind soft references and rebuilt if collected. Whether the host activity is still alive
 * gates both show and the real dismiss.
 */
package com.alvabex.android.tv.update;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.common.utility.collection.WeakHandler;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.List;

/**
 * 包含显示/隐藏的动画效果
 */
public abstract class AbsAnimationDialog extends Dialog implements LifecycleObserver,WeakHandler.IHandler {
    /**
     * When false, show skips its animation and dismiss closes the window at once.
     */
    public boolean animateEnabled = true;
    /**
     * Set only by the public constructor. With the protected constructor it stays null, and
     * isHostAlive then treats the host as alive.
     */
    protected Activity activity;

    /**
     * Delivers messages to handleMsg, which does nothing here; subclasses override it to react to
     * posted messages.
     */
    protected final WeakHandler handler = new WeakHandler(this);
    private final AnimType animType;

    protected enum AnimType {
        SCALE,
        SLIDE_VERTICAL
    }

    /**
     * Soft references let the cached animations be reclaimed under memory pressure. Each start
     * rebuilds an animation whose referent has become null.
     */
    private SoftReference<AnimatorSet> animatorSetRef;
    private SoftReference<Animation> animationRef;

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
     * the result is assigned, not here.
     */
    protected final <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    protected static void bindClick(View view, View.OnClickListener clickListener) {
        view.setOnClickListener(clickListener);
    }

    /**
     * Uses the FullScreenDialog theme and does not set activity.
     */
    protected AbsAnimationDialog(Activity activity, AnimType animType) {
        super(activity, R.style.FullScreenDialog);
        this.animType = animType;
    }

    /**
     * Defaults to the scale animation and records the activity so that isHostAlive can check it.
     */
    public AbsAnimationDialog(Activity activity) {
        this(activity, AnimType.SCALE);
        this.activity = activity;
    }

    protected abstract int getLayoutId();

    protected abstract View getAnimatedView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before applyFullscreenFlag, because subclass overrides of that
        // hook look up views in the layout.
        setContentView(getLayoutId());

        Window window = getWindow();
        if (window != null && window.getDecorView() != null) {
            window.getDecorView().setBackground(null);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Passing 0 turns off the window's own animation, so only the view animation is seen.
            window.setWindowAnimations(0);
        }
        applyFullscreenFlag();
    }


    protected void applyFullscreenFlag() {
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Stops whichever cached animation is still running, so a new show or dismiss animation does
     * not play on top of it.
     */
    private void cancelAnimations() {
        AnimatorSet animatorSet = getReferent(animatorSetRef);
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        Animation animation = getReferent(animationRef);
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }
    }

    /**
     * Returns false without animating when animation is disabled, there is no animated view, or
     * the animation type is unknown.
     */
    private boolean startShowAnimation() {
        if (!animateEnabled) {
            return false;
        }

        View animatedView = getAnimatedView();
        if (animatedView == null) return false;

        AnimatorSet animatorSet = getReferent(animatorSetRef);

        // A set is built only when none is cached. The unknown-type branch returns before anything
        // is cached.
        if (animatorSet == null) {
            if (animType == AnimType.SLIDE_VERTICAL) {
                animatorSet = new AnimatorSet();

                ObjectAnimator translationY = ObjectAnimator.ofFloat(animatedView, "translationY",
                        -UIUtils.dip2Px(getContext(), 343), 0);
                translationY.setDuration(400);
                Interpolator interpolator = PathInterpolatorCompat.create(0.48f, 0.04f, 0.52f, 0.96f);
                translationY.setInterpolator(interpolator);
                animatorSet.playTogether(translationY);
            } else if (animType == AnimType.SCALE) {
                animatorSet = new AnimatorSet();

                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX",
                        0.f, 1.1f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY",
                        0.f, 1.1f);

                Interpolator interpolator = PathInterpolatorCompat.create(0.4f, 0.8f, 0.74f, 1.f);
                ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(animatedView, pvhX, pvhY);
                scaleUp.setInterpolator(interpolator);
                scaleUp.setDuration(200);

                PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofFloat("scaleX",
                        1.1f, 1.f);
                PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofFloat("scaleY",
                        1.1f, 1.f);

                interpolator = PathInterpolatorCompat.create(0.48f, 0.04f, 0.52f, 0.96f);
                ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(animatedView, pvhX2, pvhY2);
                scaleDown.setInterpolator(interpolator);
                scaleDown.setDuration(200);
                // Scales from 0 to 1.1 in 200 ms, then settles from 1.1 to 1 in another 200 ms,
                // for a 400 ms overshoot pop.
                animatorSet.play(scaleUp).before(scaleDown);
            } else {
                return false;
            }

            animatorSetRef = new SoftReference<>(animatorSet);
        }

        // This may cancel the very set just taken from the cache if it is still running; start
        // then replays it from the beginning.
        cancelAnimations();

        animatorSet.start();
        return true;
    }

    /**
     * Does not check animateEnabled itself; dismiss checks it before calling this.
     */
    private boolean startDismissAnimation() {

        View animatedView = getAnimatedView();
        if (animatedView == null) return false;

        Animation animation = getReferent(animationRef);

        if (animation == null) {
            animation = new ScaleAnimation(1.f, 0.f, 1.f, 0.f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(PathInterpolatorCompat.create(0.26f, 0.0f, 0.6f, 0.2f));

            animation.setDuration(200);
            // The window is closed only when the 200 ms shrink ends, so the animation stays
            // visible until then.
            animation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    dismissDialog();
                }
            });
            // Fill-after keeps the view at scale 0 until the window goes, instead of snapping back
            // to full size.
            animation.setFillAfter(true);
            animation.setFillEnabled(true);

            animationRef = new SoftReference<>(animation);
        }

        cancelAnimations();

        animatedView.startAnimation(animation);
        return true;
    }

    @Override
    public void show() {
        // Does nothing when the host activity is finishing or destroyed.
        if (!isHostAlive()) return;
        try {
            super.show();
        } catch (Throwable e) {
            // Errors from showing are rethrown only in debug builds. Otherwise they are swallowed
            // and the show animation is still started.
            if (Logger.debug()) {
                throw e;
            }
        }

        startShowAnimation();
    }

    /**
     * Null-safe unwrap: a missing reference and a cleared referent both give null.
     */
    public static <T> T getReferent(Reference<T> ref) {
        return ref != null ? ref.get() : null;
    }


    public boolean isHostAlive() {
        // A null activity counts as alive; otherwise the activity must be neither finishing nor
        // destroyed.
        return activity == null || !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * When this dialog is added as an observer of a lifecycle, that lifecycle's destroy event
     * calls dismiss.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    @Override
    public void dismiss() {
        // Short-circuit order matters. With animation off, the dismiss animation is not attempted.
        // If it cannot start because there is no view, the dialog closes at once.
        if (!animateEnabled || !startDismissAnimation()) {
            dismissDialog();
        }
    }

    /**
     * Performs the real close. It is a no-op when the host is gone or the dialog is not showing,
     * and errors are rethrown through the logger only in debug builds.
     */
    public void dismissDialog() {
        if (!isHostAlive()) return;

        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Throwable e) {
            if (Logger.debug()) {
                Logger.throwException(e);
            }
        }
    }

    /**
     * No-op listener, so callers override only the callbacks they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Empty overrides of Window.Callback methods; this dialog ignores them.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    /**
     * Default ignores every message; subclasses override this to handle what they post to handler.
     */
    @Override
    public void handleMsg(Message msg) {

    }
}
