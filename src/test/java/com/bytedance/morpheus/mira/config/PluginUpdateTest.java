package com.bytedance.morpheus.mira.config;

import static com.bytedance.morpheus.mira.config.ConfigServer.await;
import static com.bytedance.morpheus.mira.config.ConfigServer.drainFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvabex.android.tv.module.home.view.MainActivity;
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils;
import com.bytedance.mira.Mira;
import com.bytedance.mira.event.PluginEventManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The plugin update from the app's start, against a local config server. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    private static final String PLUGIN = "com.alvabex.tv.plugin";
    private static final String LELINK = "com.alvabex.tv.lelink";
    // business_plugin.apk: package com.alvabex.tv.plugin, versionCode 1.
    private static final String MD5 = "c2b5575683d3077218694b9cacc637a5";

    private ConfigServer config;

    @After
    public void tearDown() throws Exception {
        config.server.shutdown();
    }

    @Test
    public void activityStartFetchesOnceAndTheDispatcherInstallsThePluginsThenReleases() throws Exception {
        config = new ConfigServer();
        config.entries.put(PLUGIN, config.entry(PLUGIN, MD5));
        config.entries.put(LELINK, config.entry(LELINK, "0123456789abcdef0123456789abcdef"));
        AtomicInteger stateAtInstall = new AtomicInteger();
        PluginEventManager.getInstance().addPluginEventListener((event, packageName, version, time, e, net) -> {
            if (event == 21000) {
                stateAtInstall.set(HostApplicationUtils.getPluginState(packageName));
            }
        });
        // Plugins the host names have a state from the start: 1, not installed.
        assertEquals(1, HostApplicationUtils.getPluginState(PLUGIN));
        assertFalse(PluginConfigManager.getInstance().autoDownloadEnabled);

        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> config.autoRequests.get() == 1);
        assertTrue(config.lastRequest.getJSONArray("plugin").toString().contains("\"packagename\":\"" + PLUGIN + "\",\"versioncode\":0"));
        // The dispatcher asks for each configured plugin in its order and downloads it.
        await(() -> HostApplicationUtils.getPluginState(PLUGIN) == 2);
        // Pre-install (3) when the framework reports the install, then installed (5).
        await(() -> stateAtInstall.get() != 0);
        assertEquals(3, stateAtInstall.get());
        await(() -> HostApplicationUtils.getPluginState(PLUGIN) == 5);
        assertTrue(Mira.isPluginInstalled(PLUGIN));
        // The second one's file fails its md5 check; then the queue is done and auto download is on again.
        await(() -> PluginConfigManager.getInstance().autoDownloadEnabled);
        assertEquals(6, HostApplicationUtils.getPluginState(LELINK));
        assertFalse(Mira.isPluginInstalled(LELINK));
        assertEquals(1, config.autoRequests.get());

        // On demand: the server now has the plugin offline, which uninstalls it.
        config.entries.put(PLUGIN, new JSONObject().put("packagename", PLUGIN).put("offline", true));
        HostApplicationUtils.downloadImmediately(PLUGIN);
        drainFetches();
        assertFalse(Mira.isPluginInstalled(PLUGIN));
        assertTrue(Mira.hasOfflineFlag(PLUGIN));
    }
}
