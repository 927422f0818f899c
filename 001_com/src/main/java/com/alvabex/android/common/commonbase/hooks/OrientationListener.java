package com.alvabex.android.common.commonbase.hooks;

/**
 * Told by LifeAwareActivity when the screen orientation changes.
 */
public interface OrientationListener {
    /**
     * @param orientation a Configuration.ORIENTATION_* value
     */
    void onScreenOrientationChanged(int orientation);
}
