/*
 * Registers the update module's services with the module container. One creator, keyed by
 * IUpdateService.class and wrapped in SingletonCreatorWrapper, builds an anonymous IUpdateService.
 * Its getUpdateHelper makes sure UpdateDependImpl is installed as the update library's depend
 * before it returns the UpdateHelper instance, so callers need no separate setup step.
 */
package com.alvabex.android.tv.business.update;

import android.content.Context;
import android.content.Intent;

import com.bytedance.module.container.ModuleBase;
import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.creator.SingletonCreatorWrapper;
import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.alvabex.android.tv.hostbase.service.update.UpdateChecker;
import com.alvabex.android.tv.update.UpdateHelper;

import java.util.ArrayList;
import java.util.List;

public class UpdateModuleContext extends ModuleBase {

    @Override
    public List<Creator<?>> getModuleServices() {
        List<Creator<?>> creators = new ArrayList<>();
        creators.add(new SingletonCreatorWrapper(new Creator<IUpdateService>() {
            @Override
            public IUpdateService get(Object... objects) {
                return createService(objects);
            }

            public IUpdateService createService(Object... objects) {
                return new IUpdateService() {
                    @Override
                    public IUpdateHelper getUpdateHelper() {
                        // The depend has to be set before UpdateHelper.getInstance runs, because
                        // the helper reaches the app only through it. The null check keeps a
                        // depend that was installed earlier.
                        if (UpdateHelper.getDepend() == null) {
                            UpdateHelper.initUpdateDepend(UpdateDependImpl.getInstance());
                        }
                        return UpdateHelper.getInstance(getApplicationContext());
                    }

                    @Override
                    public Intent getUpdateActivityIntent(Context context) {
                        // UpdateDependImpl.getUpdateActivityIntent resolves to this, so both paths
                        // open UpdateActivity.
                        return new Intent(context, UpdateActivity.class);
                    }

                    @Override
                    public UpdateChecker newUpdateChecker() {
                        return null;
                    }
                };
            }

            @Override
            public Class<IUpdateService> getKey() {
                // This key is the type the container uses to look up the service, as in
                // AppServiceManager.get(IUpdateService.class).
                return IUpdateService.class;
            }
        }));
        return creators;
    }
}
