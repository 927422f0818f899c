package com.alvabex.android.common.businesslib.legacy.applog;

import com.alvabex.android.common.businesslib.common.device.DeviceUtil;
import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;

/**
 * Runs once before AppLog's header is built and AppLog starts (BaseAppData.setupAppLog).
 */
public class AppLogSetup {

    /**
     * Sets the device level that AppLog's common params, the launch report and the FPS reports
     * carry: the stored device performance score (scaled by 10000), "0" while none is stored.
     */
    public static void prepare() {
        AppLogHelper.setTvDeviceLevel(String.valueOf(DeviceUtil.getDevicePerformanceScoreInt()));
    }
}
