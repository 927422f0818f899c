package com.alvabex.android.common.businesslib.common.launch;

import com.alvabex.android.common.businesslib.common.misc.SettingsStore;

/**
 * Local test switch that forces the whole Jato launch optimisation (mode 2, GC blocking, no class
 * verification) whatever the server settings say. Kept with the other developer switches in
 * SettingsStore under "launch_optimize_switch"; off unless set there.
 */
public class LaunchOptimizeSwitch {

    public static boolean isEnabled() {
        return SettingsStore.getInstance().getBoolean("launch_optimize_switch", false);
    }
}
