package com.alvabex.android.common.businesslib;

import com.alvabex.android.common.businesslib.common.HotfixManager;
import com.alvabex.android.common.core.CommonHolder;

/**
 * Start of the business modules, called by CommonLaunchService: initMain in the main process,
 * initCommon in every process.
 */
public class BusinessInit {

    /**
     * Asks for the hotfix patch list once the launch has finished (HotfixManager posts the request
     * after the launch and throttles it).
     */
    public static void initMain() {
        HotfixManager.scheduleCheck();
    }

    public static void initCommon() {
        CommonHolder.instance.init();
    }
}
