/*
 * Implements the common service, whose one operation applies the fixed-width density override from
 * DensityCompat when running in the main process.
 */
package com.alvabex.android.common.businesslib.common.app.common;

import android.app.Activity;

import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.creator.SingletonCreatorWrapper;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.monitor.StartupMonitor;
import com.alvabex.android.tv.hostbase.service.ICommonService;

public class CommonServiceImpl implements ICommonService {
    /**
     * The inner creator builds a new CommonServiceImpl on each get call, and the container
     * receives it wrapped in a SingletonCreatorWrapper under the ICommonService key.
     */
    public static Creator<ICommonService> getCreator() {
        return new SingletonCreatorWrapper<ICommonService>(new Creator<ICommonService>() {
            @Override
            public ICommonService get(Object... params) {
                return new CommonServiceImpl();
            }

            @Override
            public Class<ICommonService> getKey() {
                return ICommonService.class;
            }
        });
    }

    @Override
    public boolean tryCompatDensity(Activity activity) {
        // Uses the activity's resources when one is given, else the application's. True only says
        // the override was requested, since DensityCompat can still skip it when the metrics are
        // null or the density rounds to zero.
        if (StartupMonitor.isMainProcess() && DensityCompat.isEnabled()) {
            DensityCompat.setCustomDensityCompatWidth(activity != null ? activity.getResources()
                    : BaseApplication.getInst().getResources(), DensityCompat.DEFAULT_WIDTH);
            return true;
        }
        return false;
    }

}
