/*
 * Rescales Android display metrics so that layouts see a fixed logical screen, with the longer
 * side mapped to 960 dp or the shorter side to a height the caller gives. setCustomDensityInner
 * computes the target density, stores it in static compat fields and writes it into the given
 * Resources through tryFixResourcesDensity. The first call also records the system's original
 * metrics from the application resources and registers a configuration callback that reapplies the
 * compat values to the application and to each tracked activity. Until one set succeeds,
 * tryFixResourcesDensity does nothing and dp2px returns 0.
 */
package com.alvabex.android.common.businesslib.common.app.common;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.bytedance.common.utility.Logger;
import com.bytedance.frameworks.plugin.core.res.MiraResourcesWrapper;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.commonbase.ActivityTracker;

import java.util.List;

/**
 * <p>Hack for dp -> pixel conversion
 */
public final class DensityCompat {
    public static final float DEFAULT_WIDTH = 960.0f;
    public static final float DEFAULT_HEIGHT = 540.0f;
    private static final String TAG = "DensityCompat";
    /**
     * Baseline dpi for density 1.0, used to turn the target density into densityDpi.
     */
    private static final int DENSITY_DEFAULT = 160;
    private static float sCompatScaledDensity;
    private static float sCompactDensity;
    private static float sNoncompatDensity;
    /**
     * Package-visible, unlike the other originals, and refreshed from the application resources on
     * each font scale change.
     */
    static float sNoncompatScaledDensity;
    private static int sCompactDensityDpi;
    private static int sNoncompatDensityDpi;

    public static void setCustomDensityCompatWidth(Resources resources, float defaultWidth) {
        if (Logger.debug()) {
            Logger.d(TAG, "setCustomDensityCompatWidth: defaultWidth = " + defaultWidth);
        }
        // A height of -1 selects the width branch in setCustomDensityInner.
        setCustomDensityInner(resources, defaultWidth, -1);
    }

    public static void setCustomDensityCompatHeight(Resources resources, float defaultHeight) {
        if (Logger.debug()) {
            Logger.d(TAG, "setCustomDensityCompatHeight: defaultHeight = " + defaultHeight);
        }
        // A width of -1 is ignored while defaultHeight is positive. With a non-positive height the
        // width branch runs and falls back to DEFAULT_WIDTH.
        setCustomDensityInner(resources, -1, defaultHeight);
    }

    private static void setCustomDensityInner(Resources resources,
                                              float defaultWidth, float defaultHeight) {
        if (!isEnabled()) {
            if (Logger.debug()) {
                Logger.d(TAG, "setCustomDensity: feature is disabled.");
            }
            return;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (displayMetrics == null) {
            return;
        }
        // Must run before tryFixResourcesDensity below, because when resources is the
        // application's own the originals would otherwise be read after they are overwritten.
        recordNoncompatDensity();

        // target density is rounded down to two decimals
        float density = 1.0f;
        if (defaultHeight > 0) {
            // The shorter side, whatever the orientation. Example: 1920x1080 with height 540 gives
            // floor(108000 / 540) / 100 = 2.0.
            int screenHeight = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            density = (float) Math.floor(screenHeight * 100 / defaultHeight) / 100;

        } else {
            // The longer side. Example: 1280x720 with width 960 gives floor(128000 / 960) = 133,
            // so density is 1.33 and densityDpi is (int) (160 * 1.33) = 212.
            int screenWidth = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
            // a non-positive width falls back to the default width
            if (!(defaultWidth > 0)) {
                defaultWidth = DEFAULT_WIDTH;
            }
            density = (float) Math.floor(screenWidth * 100 / defaultWidth) / 100;
        }
        getNoncompatDensity();

        // Zero comes out when the chosen side is under a hundredth of the reference, e.g. 9 pixels
        // or fewer against 960.
        if (density <= 0) {
            if (Logger.debug()) {
                Logger.d(TAG, "setCustomDensity: invalid target density = " + density);
            }
            return;
        }

        int densityDpi = (int) (DENSITY_DEFAULT * density);
        sCompactDensity = density;
        // Scaled density is set equal to density, so the system font scale is not part of the
        // compat values.
        sCompatScaledDensity = density;
        sCompactDensityDpi = densityDpi;
        tryFixResourcesDensity(resources);
        Logger.d(TAG, "setCustomDensity: density = " + density
                + ", scaledDensity = " + sCompatScaledDensity
                + ", densityDpi = " + densityDpi
                + ", resources = " + resources);
    }

    private static void recordNoncompatDensity() {
        // A positive recorded dpi marks the originals as captured, so the recording and the
        // callback registration run once. If the metrics are null, the next call tries again.
        if (sNoncompatDensityDpi > 0) {
            return;
        }
        DisplayMetrics displayMetrics = BaseApplication.getInst().getResources().getDisplayMetrics();
        if (displayMetrics == null) {
            return;
        }
        sNoncompatDensity = displayMetrics.density;
        sNoncompatScaledDensity = displayMetrics.scaledDensity;
        sNoncompatDensityDpi = displayMetrics.densityDpi;
        BaseApplication.getInst().registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Read before the re-fix below, which overwrites the application metrics with the
                // compat values.
                if (newConfig != null && newConfig.fontScale > 0) {
                    sNoncompatScaledDensity = BaseApplication.getInst().getResources().getDisplayMetrics().scaledDensity;
                    if (Logger.debug()) {
                        Logger.d(TAG, "onConfigurationChanged: sNoncompatScaledDensity = "
                                + sNoncompatScaledDensity);
                    }
                }
                Resources resources = BaseApplication.getInst().getResources();
                tryFixResourcesDensity(resources);
                // Null entries are skipped, and so are activities sharing the application
                // Resources object, since that object was just fixed.
                List<Activity> activityList = ActivityTracker.getAllActivities();
                for (int i = 0; i <= activityList.size() - 1; i++) {
                    Activity activity = activityList.get(i);
                    if (activity == null || activity.getResources() == resources) {
                        continue;
                    }
                    tryFixResourcesDensity(activity.getResources());
                }
            }

            @Override
            public void onLowMemory() {

            }
        });
    }

    public static int getNoncompatDensityDpi() {
        recordNoncompatDensity();
        return sNoncompatDensityDpi;
    }

    public static float getNoncompatDensity() {
        recordNoncompatDensity();
        return sNoncompatDensity;
    }

    public static float getCompatDensity() {
        return sCompactDensity;
    }

    public static int dp2px(int dp) {
        // Rounds half up for positive dp, e.g. 10 dp at density 1.33 gives (int) (13.3 + 0.5) =
        // 13.
        return dp == 0 ? 0 : (int) (sCompactDensity * dp + 0.5f);
    }


    public static void tryFixResourcesDensity(Resources resources) {
        // Does nothing until setCustomDensityInner has stored positive values, e.g. when the
        // configuration callback fires after a set that rejected its density.
        if (sCompactDensity <= 0 || sCompatScaledDensity <= 0 || sCompactDensityDpi <= 0) {
            return;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (displayMetrics != null) {
            displayMetrics.density = sCompactDensity;
            displayMetrics.scaledDensity = sCompatScaledDensity;
            displayMetrics.densityDpi = sCompactDensityDpi;
        }
        // The Mira wrapper exposes a second DisplayMetrics through getSuperDisplayMetrics, and
        // both are overwritten so that the two views agree.
        if (resources instanceof MiraResourcesWrapper) {
            DisplayMetrics metrics = ((MiraResourcesWrapper) resources).getSuperDisplayMetrics();
            if (metrics != null) {
                metrics.density = sCompactDensity;
                metrics.scaledDensity = sCompatScaledDensity;
                metrics.densityDpi = sCompactDensityDpi;
            }
        }
    }

    /**
     * Always true, so every isEnabled check in this code passes.
     */
    public static boolean isEnabled() {
        return true;
    }
}
