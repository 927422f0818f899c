/*
 * Boots TvApplication by hand, as the framework would with attachBaseContext then onCreate, and
 * checks what the module container AppServiceManager then serves. It also checks the version and
 * channel data the app object reports, and the one long-connection registration the launch adds. A
 * second test shows the container's answer for an interface nothing registered: a no-op proxy that
 * it keeps and can unregister once.
 */
package com.bytedance.module.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.common.CommonServiceImpl;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettingsManager;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.alvabex.android.common.businesslib.settings.SettingsHandler;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.application.TvApplication;
import com.alvabex.android.tv.connection.LongConnectionListener;
import com.alvabex.android.tv.hostbase.service.IAppLaunchService;
import com.alvabex.android.tv.hostbase.service.IAppSettingService;
import com.alvabex.android.tv.hostbase.service.ICommonService;
import com.alvabex.android.tv.hostbase.service.update.IUpdateService;
import com.alvabex.android.tv.service.launch.AppLaunchServiceImpl;
import com.bytedance.frameworks.a.a.a_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;

/** The module container the delegate starts (d.a) and the launch the app's onCreate reaches through it. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceManagerTest {

    /**
     * Declared here only so that no implementation is registered for it; an int and a reference
     * method expose the proxy's default returns.
     */
    public interface Unregistered {
        int count();

        String name();
    }

    private static int longConnectionRegistrations() {
        // Counts occurrences rather than testing presence, so the launch can be shown to add
        // exactly one registration.
        return Collections.frequency(a_2.a(SettingsHandler.class), LongConnectionListener.instance);
    }

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void startLaunchesMainProcessThroughContainer() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The previous launch was long ago, so the urgent check (quick relaunches) lets the normal start run.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "startup.json"))) {
            // A LastStart of 0 and a FailCount of 0 are written before the app is created, since
            // the launch reads this file during onCreate.
            out.write("{\"LastStart\":0,\"FailCount\":0}");
        }
        // Taken before the launch, because earlier code in the same JVM may already have
        // registered the listener.
        int registrations = longConnectionRegistrations();
        TvApplication host = new TvApplication();
        host.attachBaseContext(app.getBaseContext());
        host.onCreate();

        BaseApplication inst = BaseApplication.getInst();
        assertSame(TvApplication.getDelegate(), inst);
        assertFalse(inst.isUrgent());
        assertTrue(inst.isMainProcess());
        // the app object, from the manifest meta-data and ChannelInfo2 (assets/ss.properties)
        assertEquals(430, inst.getVersionCode());
        assertEquals("4.3.0", inst.getVersion());
        assertEquals(430, inst.getUpdateVersionCode());
        assertEquals("wasu", inst.getChannel());
        assertEquals(1840, inst.getAid());
        // the modules' and the app's services
        assertTrue(AppServiceManager.get(IAppLaunchService.class) instanceof AppLaunchServiceImpl);
        assertSame(AppSettingsManager.getInstance(), AppServiceManager.get(IAppSettingService.class));
        assertTrue(AppServiceManager.get(ICommonService.class) instanceof CommonServiceImpl);
        IUpdateService update = AppServiceManager.get(IUpdateService.class);
        // A real implementation, unlike the no-op proxy the container builds for unregistered
        // interfaces in the next test.
        assertFalse(Proxy.isProxyClass(update.getClass()));
        assertSame(update, AppServiceManager.get(IUpdateService.class));
        // AppLaunchServiceImpl.onMainProcessInit's last step, after CommonLaunchService's main-process init
        assertEquals(registrations + 1, longConnectionRegistrations());

        // a stored test channel overrides the channel the app sets
        SharedPreferences debug = SettingsStore.getInstance().getPreferences();
        debug.edit().putString("enter_iptv_test_channel", "probe").commit();
        try {
            // Even with the channel set explicitly, the stored test channel wins; the finally
            // block removes it so later tests see the real channel.
            inst.setChannel("wasu");
            assertEquals("probe", inst.getChannel());
        } finally {
            debug.edit().remove("enter_iptv_test_channel").commit();
        }
    }

    @Test
    public void unregisteredServiceFallsBackToNoOpProxy() {
        Unregistered service = AppServiceManager.get(Unregistered.class);
        // The proxy returns 0 for an int method and null for an object method.
        assertEquals(0, service.count());
        assertNull(service.name());
        // the fallback is registered, so later lookups get the same one
        assertSame(service, AppServiceManager.get(Unregistered.class));
        assertTrue(AppServiceManager.unregister(Unregistered.class));
        // The second unregister finds nothing left and returns false.
        assertFalse(AppServiceManager.unregister(Unregistered.class));
    }
}
