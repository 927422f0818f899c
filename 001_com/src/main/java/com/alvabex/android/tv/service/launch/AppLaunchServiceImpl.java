/*
 * Supplies the app-launch service to the module container and adds main-process setup and
 * quit-time cleanup on top of CommonLaunchService. The static factory returns a creator keyed by
 * IAppLaunchService, wrapped in SingletonCreatorWrapper. Most overrides only delegate to the
 * superclass. The main-process hook adds logging setup and long-connection registration. The quit
 * hook turns off the network interceptors.
 */
package com.alvabex.android.tv.service.launch;

import android.app.Application;

import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.creator.SingletonCreatorWrapper;
import com.alvabex.android.common.businesslib.common.app.CommonLaunchService;
import com.alvabex.android.common.businesslib.common.network.TTNetDependImpl;
import com.alvabex.android.tv.alog.ALogInitializer;
import com.alvabex.android.tv.connection.LongConnectionListener;
import com.alvabex.android.tv.connection.LongConnectionService;
import com.alvabex.android.tv.connection.abs.ILongConnectionService;
import com.alvabex.android.tv.hostbase.service.IAppLaunchService;
import com.ss.android.common.AppContext;
import com.veldavia.builddependencies.dependency.ServiceManager;

public class AppLaunchServiceImpl extends CommonLaunchService {
    /**
     * The anonymous creator builds a new AppLaunchServiceImpl on each get call. Container lookups
     * reach it only through the SingletonCreatorWrapper that wraps it.
     */
    public static Creator<IAppLaunchService> initCacheAndCrash() {
        return new SingletonCreatorWrapper<>(new Creator<IAppLaunchService>() {
            @Override
            public Class<IAppLaunchService> getKey() {
                return IAppLaunchService.class;
            }


            @Override
            public IAppLaunchService get(Object... args) {
                return new AppLaunchServiceImpl();
            }
        });
    }

    private static boolean launched = false;

    @Override
    public void initApplication(Application application, AppContext appContext, String s) {
        super.initApplication(application, appContext, s);
    }

    @Override
    protected void onInitBase(Application application) {
        super.onInitBase(application);
    }

    @Override
    protected void registerLifecycleCallbacks() {
        super.registerLifecycleCallbacks();
    }

    @Override
    protected void onMainProcessInit(Application application) {
        // The base main-process setup runs first. Logging is then initialised, and the
        // long-connection service is put into ServiceManager before the listener is registered.
        super.onMainProcessInit(application);
        ALogInitializer.init();
        ServiceManager.registerService(ILongConnectionService.class, new LongConnectionService());
        LongConnectionListener.register();
    }

    @Override
    public void onAppQuit() {
        super.onAppQuit();
        // Runs after the base quit handling and turns off the interceptors held by the network
        // dependency singleton.
        TTNetDependImpl.getInstance().disableInterceptors();
    }
}
