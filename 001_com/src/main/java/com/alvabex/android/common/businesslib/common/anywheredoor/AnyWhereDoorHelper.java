/*
 * Wraps the IAnywhereDoorService obtained from AnywhereDoorProvider, so callers can read or change
 * its switch with the application context. When no service is registered, it falls back to null or
 * false.
 */
package com.alvabex.android.common.businesslib.common.anywheredoor;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.ss.android.anywheredoor_api.provider.AnywhereDoorProvider;
import com.ss.android.anywheredoor_api.service.IAnywhereDoorService;

public class AnyWhereDoorHelper {
    private AnyWhereDoorHelper() {
    }

    /**
     * Returns null when the anywhere door service is not available.
     */
    public static Boolean getAnywhereSwitch() {
        // The service is looked up on every call rather than cached, so one registered later is
        // picked up.
        IAnywhereDoorService anywhereDoorService = AnywhereDoorProvider.Companion.getService();
        if (anywhereDoorService == null) {
            return null;
        }
        return anywhereDoorService.getAnywhereSwitch(BaseApplication.getInst());
    }

    /**
     * 返回true为开启/已开启，返回false为关闭/已关闭或不能控制
     */
    public static boolean switchEnable(boolean isEnable) {
        IAnywhereDoorService anywhereDoorService = AnywhereDoorProvider.Companion.getService();
        if (anywhereDoorService == null) {
            return false;
        }
        return anywhereDoorService.switchEnable(BaseApplication.getInst(), isEnable);
    }
}
