package com.alvabex.android.tv.hostbase;

/**
 * What BaseAppData asks of an activity: whether it reports to MobClick and whether it is resumed.
 */
public interface IAbsActivity {
    boolean enableMobClick();

    boolean isActive();
}
