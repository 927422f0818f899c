/*
 * Keeps a base activity that gives every screen a string key and forwards each lifecycle callback
 * to a LifeCycleDispatcher, which registered LifeCycleMonitor objects hang off. onCreate runs the
 * Fresco check, then the framework onCreate, then innerOnCreate, which builds the key, creates the
 * dispatcher and records the activity in two static registries: a set of live keys and a weak
 * container of instances. onDestroy removes the key but leaves the instance in the weak container,
 * so getFinishedActivitiesString can list destroyed activities that are still held in memory. It
 * also flattens the content view, keeps strong references for the activity's lifetime and reports
 * orientation changes.
 */
package com.alvabex.hostcommon.proxy.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.collection.WeakContainer;
import com.alvabex.android.common.commonbase.hooks.ActivityHooks;
import com.alvabex.android.common.commonbase.hooks.LifeCycleDispatcher;
import com.alvabex.android.common.commonbase.hooks.OrientationListener;
import com.alvabex.android.foundation.image.FrescoUtilsImpl;
import com.alvabex.android.tv.hostbase.ActivityCompatApi23;
import com.alvabex.android.tv.hostbase.IAbsActivity;
import com.alvabex.android.tv.hostbase.IComponent;
import com.alvabex.android.tv.hostbase.ILifeCycleProvider;
import com.alvabex.android.tv.hostbase.IStrongRefContainer;
import com.alvabex.android.tv.hostbase.LifeCycleMonitor;
import com.alvabex.android.tv.hostbase.PermissionActivityCompat;
import com.alvabex.hostcommon.proxy.utils.NewProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifeAwareActivity extends AppCompatActivity
        implements ActivityCompatApi23.RequestPermissionsRequestCodeValidator, IComponent
        , ILifeCycleProvider, IStrongRefContainer, PermissionActivityCompat.OnRequestPermissionsResultCallback, IAbsActivity {

    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can use vector
        // drawables from resources in every subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    //Delegate对象，用来分发事件
    protected LifeCycleDispatcher mLifeCycleDispatcher;

    //是否处于激活状态
    protected boolean mStatusActive = false;

    //是否被销毁
    protected boolean mStatusDestroyed = false;
    private String mKey;

    /**
     * Read by onContentChanged, which setContentView triggers, so it must be set before
     * setContentView to have any effect.
     */
    private boolean mDisableOptimizeViewHierarchy;
    private List<Object> mStrongRefContainer;
    /**
     * Starts undefined, so the first configuration change with a defined orientation always counts
     * as a change and notifies listeners.
     */
    private int mLastConfigOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Copy-on-write lets a listener remove itself while onConfigurationChanged is iterating,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<OrientationListener> mOnScreenOrientationChangedListeners;

    private static final String KEY = "abs_Activity_Key";
    /**
     * Counts up across all instances, so keys built in innerOnCreate differ within one process,
     * for example MainActivity@0, then MainActivity@1.
     */
    private static volatile int sActivityId = 0;//生成key的唯一标识
    private static Set<String> sActivitySet = new HashSet<>();
    /**
     * Held weakly, so an entry stays until the activity is garbage collected, even after
     * onDestroy.
     */
    private static WeakContainer<LifeAwareActivity> sFinishedActivityContainer = new WeakContainer<>();

    @NewProxy(version = 313)
    protected void requestDisableOptimizeViewHierarchy() {
        mDisableOptimizeViewHierarchy = true;
    }

    @Override
    @NewProxy(version = 313)
    public void onContentChanged() {
        super.onContentChanged();
        if (mDisableOptimizeViewHierarchy) {
            return;
        }
        // Returns early unless the layout has a view with this id, so the flattening below runs
        // only for such layouts.
        View parentPanel = findViewById(R.id.parentPanel);
        if (parentPanel == null) {
            return;
        }
        // Move the single content child up into the panel's FrameLayout parent to flatten the hierarchy
        if (FrameLayout.class.isInstance(parentPanel.getParent())) {
            if (FrameLayout.class.isInstance(findViewById(android.R.id.content))) {
                FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
                if (content.getChildCount() == 1) {
                    View child = content.getChildAt(0);
                    // The child is detached first because addView throws if a view still has a
                    // parent.
                    content.removeAllViews();
                    FrameLayout parent = (FrameLayout) parentPanel.getParent();
                    parent.addView(child);
                    // The id moves to the new parent so that later lookups of
                    // android.R.id.content, and fragments attached to it, find the container that
                    // now holds the child.
                    content.setId(View.NO_ID);
                    parent.setId(android.R.id.content);
                }
            }
        }
    }

    /**
     * Joins the live keys with "|" and puts no separator after the last one, for example {A@0,
     * B@1} gives A@0|B@1 in HashSet order. It returns an empty string when the set is empty or
     * iteration throws.
     */
    @NewProxy(version = 313)
    public static String getAliveActivitiesString() {
        if (sActivitySet == null || sActivitySet.isEmpty()) {
            return "";
        }
        try {
            StringBuilder builder = new StringBuilder();
            int i = 0;
            for (String key : sActivitySet) {
                if (i < sActivitySet.size() - 1) {
                    builder.append(key);
                    builder.append("|");
                } else {
                    builder.append(key);
                }
                i++;
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Lists keys of activities that are still reachable through the weak container but whose key
     * has left the live set and which are finishing. The index i also counts cleared (null)
     * entries, so the separator depends on container position, not on how many keys are appended.
     */
    @NewProxy(version = 313)
    public static String getFinishedActivitiesString() {
        if (sFinishedActivityContainer == null || sFinishedActivityContainer.isEmpty()) {
            return "";
        }
        try {
            StringBuilder builder = new StringBuilder();
            int i = 0;
            for (LifeAwareActivity activity : sFinishedActivityContainer) {
                if (activity == null) {
                    i++;
                    continue;
                }
                //activity已被释放
                if (!sActivitySet.contains(activity.mKey) && activity.isFinishing()) {
                    if (i < sFinishedActivityContainer.size() - 1) {
                        builder.append(activity.mKey);
                        builder.append("|");
                    } else {
                        builder.append(activity.mKey);
                    }
                }
                i++;
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Called from innerOnCreate; the key must already be assigned, because the set stores mKey at
     * this moment.
     */
    @NewProxy(version = 313)
    public static void onActivityCreate(LifeAwareActivity activity) {
        if (activity == null) {
            return;
        }
        try {
            sFinishedActivityContainer.add(activity);
            sActivitySet.add(activity.mKey);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes only the key; the weak entry remains, which is what makes the activity count as
     * finished later.
     */
    @NewProxy(version = 313)
    public static void onActivityDestroy(LifeAwareActivity activity) {
        if (activity == null) {
            return;
        }
        try {
            sActivitySet.remove(activity.mKey);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Before innerOnCreate has built the dispatcher, registration is silently dropped, so monitors
     * must be added after onCreate.
     */
    @Override
    @NewProxy(version = 313)
    public void registerLifeCycleMonitor(LifeCycleMonitor listener) {
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.registerLifeCycleMonitor(listener);
        }
    }

    @Override
    @NewProxy(version = 313)
    public void unregisterLifeCycleMonitor(LifeCycleMonitor listener) {
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.unregisterLifeCycleMonitor(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco is made ready before any view of the subclass is inflated.
        if (enableFrescoDoubleCheck()) {
            FrescoUtilsImpl.doubleCheckFrescoLibInitForAsync(this);
        }
        super.onCreate(savedInstanceState);
        innerOnCreate(savedInstanceState);
    }

    /**
     * Whether onCreate waits for (or starts) the Fresco initialisation; subclasses that show no
     * images early may turn it off.
     */
    protected boolean enableFrescoDoubleCheck() {
        return true;
    }

    @NewProxy(version = 313)
    protected void innerOnCreate(Bundle savedInstanceState) {
        if(Logger.debug()) {
            Logger.d("Activity&Fragment", getClass().getSimpleName());
        }
        // A recreated activity reuses the saved key, so it keeps one identity across configuration
        // changes and process restore; otherwise a new key is made from the class name and the
        // counter.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            mKey = savedInstanceState.getString(KEY);
        } else {
            mKey = getClass().getCanonicalName() + "@" + (sActivityId++);
        }
        ActivityHooks.ContextAttachListener contextListener = ActivityHooks.getContextListener();
        // The context hook runs before the dispatcher exists, and subclasses can skip it through
        // enableInitHook.
        if (contextListener != null && enableInitHook()) {
            contextListener.onContextAttached(this);
        }
        // The factory is overridable, so subclasses can supply their own dispatcher; its onCreate
        // runs here rather than in the framework onCreate.
        mLifeCycleDispatcher = onCreateLifeCycleDispatcher();
        mLifeCycleDispatcher.onCreate();
        onActivityCreate(LifeAwareActivity.this);
    }

    @Override
    @NewProxy(version = 313)
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Paired with the read in innerOnCreate and onRestoreInstanceState so the key survives
            // recreation.
            outState.putString(KEY, mKey);
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY)) {
                mKey = savedInstanceState.getString(KEY);
            }
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onResume() {
        super.onResume();
        // mStatusActive is true only between onResume and the next onPause or onStop; isActive
        // reports it.
        mStatusActive = true;
        // Hooks.
        ActivityHooks.ActivityVisibilityListener visibilityListener = ActivityHooks.getActivityListener();
        if (visibilityListener != null) {
            visibilityListener.onActivityHidden(this);
        }
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.onResume();
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onStart() {
        super.onStart();
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.onStart();
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onStop() {
        super.onStop();
        mStatusActive = false;
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.onStop();
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onPause() {
        super.onPause();
        mStatusActive = false;
        // Hooks.
        ActivityHooks.ActivityVisibilityListener visibilityListener = ActivityHooks.getActivityListener();
        if (visibilityListener != null) {
            visibilityListener.onActivityShown(this);
        }
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.onPause();
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onDestroy() {
        super.onDestroy();
        // Set before the dispatcher is notified, so monitors that call isViewValid during
        // onDestroy already see false.
        mStatusDestroyed = true;
        if (mLifeCycleDispatcher != null) {
            mLifeCycleDispatcher.onDestroy();
        }
        onActivityDestroy(this);
        if (Logger.debug()) {
            // Runs after onActivityDestroy, so this activity itself can appear in the list if it
            // is finishing.
            Logger.d("SS_OOM", "onDestroy FinishedActivities = " + getFinishedActivitiesString());
        }
        if (mStrongRefContainer != null) {
            // Clearing last lets dispatcher monitors still use held objects during their
            // onDestroy.
            mStrongRefContainer.clear();
        }
    }

    @Override
    @NewProxy(version = 313)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityHooks.ActivityResultListener resultListener = ActivityHooks.getResultListener();
        // When the hook listener returns true the result counts as consumed and super is not
        // called; otherwise normal delivery continues.
        if (resultListener != null && resultListener.handleActivityResult(this, requestCode, resultCode, data)) {
            // Intercept. Do Nothing.
        } else {
            // Inject code in the sub class if need.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 判断Activity当前是否处于激活状态(Resume)
     *
     * @return true 如果Activity当前处于Resume状态
     */
    @Override
    @NewProxy(version = 313)
    public boolean isActive() {
        return mStatusActive;
    }

    @Override
    public boolean enableMobClick() {
        return true;
    }

    @Override
    @NewProxy(version = 313)
    public boolean isViewValid() {
        // True until onDestroy starts, including while the activity is paused or stopped.
        return !mStatusDestroyed;
    }

    @NewProxy(version = 313)
    public boolean isDestroyed2() {
        return mStatusDestroyed;
    }

    @NewProxy(version = 313)
    protected LifeCycleDispatcher onCreateLifeCycleDispatcher() {
        return new LifeCycleDispatcher();
    }

    @Override
    @NewProxy(version = 313)
    public <T> T putToStrongRefContainer(final T o) {
        if (o == null) {
            return o;
        }
        if (mStrongRefContainer == null) {
            mStrongRefContainer = new ArrayList<>();
        }
        mStrongRefContainer.add(o);
        return o;
    }

    @Override
    @NewProxy(version = 313)
    public <T> void removeFromStrongRefContainer(T o) {
        if (o != null && mStrongRefContainer != null) {
            // ArrayList removes only the first equal element, so an object added twice needs two
            // removals.
            mStrongRefContainer.remove(o);
        }
    }

    @Override
    @NewProxy(version = 313)
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig == null) {
            return;
        }

        // Only orientation is compared, so changes to other configuration fields never reach the
        // listeners.
        boolean changed = newConfig.orientation != mLastConfigOrientation;

        if (!changed) {
            return;
        }

        mLastConfigOrientation = newConfig.orientation;

        if (mOnScreenOrientationChangedListeners != null) {
            for (OrientationListener listener : mOnScreenOrientationChangedListeners) {
                listener.onScreenOrientationChanged(mLastConfigOrientation);
            }
        }
    }

    /**
     * Null listeners are ignored, and the list is created lazily on the first add; adding the same
     * listener twice makes it fire twice.
     */
    @NewProxy(version = 313)
    public void addOnScreenOrientationChangedListener(OrientationListener listener) {
        if (listener == null) {
            return;
        }
        if (mOnScreenOrientationChangedListeners == null) {
            mOnScreenOrientationChangedListeners = new CopyOnWriteArrayList<>();
        }
        mOnScreenOrientationChangedListeners.add(listener);
    }

    @NewProxy(version = 313)
    public void removeOnScreenOrientationChangedListener(OrientationListener listener) {
        if (listener != null && mOnScreenOrientationChangedListeners != null) {
            mOnScreenOrientationChangedListeners.remove(listener);
        }
    }

    /**
     * Consulted in innerOnCreate; returning false stops the context-attached hook from seeing this
     * activity.
     */
    @NewProxy(version = 313)
    protected boolean enableInitHook() {
        return true;
    }
}
