package com.alvabex.android.common.businesslib.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.android.tv.hostbase.service.IAppLaunchService;
import com.alvabex.android.tv.application.TvApplication;
import com.bytedance.mira.Mira;
import com.bytedance.mira.core.MetaManager;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.module.container.AppServiceManager;
import com.monitor.cloudmessage.CloudMessageManager;
import com.monitor.cloudmessage.command.CloudCommand;
import com.monitor.cloudmessage.handler.impl.CloudRequest;
import com.pluto.Pluto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Uncaught exceptions reach the CrashHandlers the start registers (CommonLaunchService) through the
 * crash SDK's dispatcher: the crash count, the base plugin's removal, the heap dump and its purge,
 * and the server's heap-dump command (registered by ALogInitializer at the start).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private static final String BASE_PLUGIN = "com.xsg.tv.plugin";

    /** An exception nothing catches, on a thread of its own. */
    private static void crash(RuntimeException exception) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw exception;
        });
        thread.start();
        thread.join();
    }

    private static String sent() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudMessageSender")) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void aSixthCrashWithinTenMinutesDeletesTheBasePlugin() throws Exception {
        SharedPreferences counts = Pluto.getSharedPreferences(Mira.getAppContext(), "BDCrashStrategy_CrashReporter", 0);
        // a launch with an updated base plugin downloaded (a manifest-only APK of version 431; the host is 430)
        File download = new File(PluginDirHelper.getDownloadDir(), BASE_PLUGIN + ".jar");
        download.getParentFile().mkdirs();
        Files.copy(Paths.get("src/test/resources/base_plugin_update.apk"), download.toPath());
        TvApplication.baseInstallDone = false;
        new TvApplication().attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        assertTrue(PluginManager.getInstance().mPlugins.get(BASE_PLUGIN).isActive());

        // five crashes, the window begun eleven minutes ago: this one starts a new window
        counts.edit().putLong("baseCrashReportTime", System.currentTimeMillis() - 11 * 60 * 1000).putInt("crash_count", 5).commit();
        crash(new IllegalStateException("outside"));
        assertEquals(1, counts.getInt("crash_count", 0));
        assertTrue(MetaManager.getInst().getInstalledVersion(BASE_PLUGIN) > 0);

        // the next launch's handlers; five crashes within the window, then one more
        AppServiceManager.get(IAppLaunchService.class).tryAsyncInit();
        counts.edit().putInt("crash_count", 5).commit();
        crash(new IllegalStateException("within"));
        assertTrue(MetaManager.getInst().getInstalledVersion(BASE_PLUGIN) < 0);
    }

    @Test
    public void dumpsArePurgedAfterFiveDaysAndAnOomDumpIsSentOnCommand() throws Exception {
        File dumps = new File(BaseApplication.getInst().getCacheDir(), "dumps");
        File dump = new File(dumps, "dump.hprof");
        CloudCommand command = new CloudCommand("7", "heap_dump", null);
        dumps.mkdirs();
        dump.createNewFile();
        // a launch within five days of the last purge keeps the dumps, one after five days purges them
        AppSettings.getInstance().lastRemoveDumpTime.set(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        AppServiceManager.get(IAppLaunchService.class).tryAsyncInit();
        assertTrue(dump.exists());
        AppSettings.getInstance().lastRemoveDumpTime.set(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        AppServiceManager.get(IAppLaunchService.class).tryAsyncInit();
        assertFalse(dumps.exists());
        assertTrue(CloudMessageManager.handleCommand(new CloudRequest(), command));
        assertTrue(sent(), sent().contains("TextMessage{command=7, type=3, content=dumpFile不存在}"));

        // only OOMs dump with this option on
        AppSettings.getInstance().qualityCrashNotDumpHprofOpt.set(true);
        crash(new RuntimeException(new OutOfMemoryError()));
        assertTrue(dump.length() > 0);
        CloudMessageManager.handleCommand(new CloudRequest(), command);
        assertTrue(sent(), sent().contains("HeapDumpMessage{log_heap_oom, command=7, files=[" + dump + "], flag=true}"));
    }
}
