/*
 * Registers two service creators with the module container: the common service through
 * CommonServiceImpl's singleton-wrapped creator, and the app setting service through an inline
 * creator.
 */
package com.alvabex.android.common.businesslib.common.app.common;

import com.bytedance.module.container.ModuleBase;
import com.bytedance.module.container.creator.Creator;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettingsManager;
import com.alvabex.android.tv.hostbase.service.IAppSettingService;

import java.util.ArrayList;
import java.util.List;

public class CommonModuleContext extends ModuleBase {
    @Override
    public List<Creator<?>> getModuleServices() {
        // A new list is built on every call: the common service and the app settings service.
        List<Creator<?>> list = new ArrayList<>();
        list.add(CommonServiceImpl.getCreator());
        // Ignores its params and always hands back the AppSettingsManager singleton, keyed by the
        // IAppSettingService interface class.
        list.add(new Creator<IAppSettingService>() {
            @Override
            public IAppSettingService get(Object... params) {
                return AppSettingsManager.getInstance();
            }

            @Override
            public Class<IAppSettingService> getKey() {
                return IAppSettingService.class;
            }
        });
        return list;
    }
}
