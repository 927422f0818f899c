/*
 * Calls TvApplication.attachBaseContext directly on the test application's base context, to check
 * the plugin steps of a host start and the hand-over to the delegate. launch clears
 * baseInstallDone to act as a new process, then attaches a fresh TvApplication. The tests then
 * inspect files under filesDir, the plugin meta and marker preferences, and the delegate that
 * TvApplication exposes. NewProcess.reset runs after each test, so the next launch starts without
 * the services registered before and is not taken for a crash loop.
 */
package com.alvabex.android.tv.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.commonbase.hooks.ActivityLifecycleAdapter;
import com.alvabex.android.tv.NewProcess;
import com.bytedance.mira.core.MetaManager;
import com.bytedance.mira.util.EncryptUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host start: TvApplication.attachBaseContext's plugin steps and the hand-over to TvApplicationDelegate. */
@RunWith(RobolectricTestRunner.class)
public class TvApplicationTest {
    /** assets/plugins.json: the MD5 of assets/base.apk. */
    private static final String BASE_MD5 = "94c39074eef983a1fff1d10d045d35c3";

    /** Another launch on this app's data: a new process (its install sequence not run yet) attaches a new host. */
    private static void launch() {
        // The install sequence records per process that it has run; without this reset a second
        // launch would skip it.
        TvApplication.baseInstallDone = false;
        new TvApplication().attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
    }

    /**
     * Creates empty files, parent folders included, to stand as plugin state left on disk.
     */
    private static void leave(File... files) throws IOException {
        for (File file : files) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    @Test
    public void startExtractsBundledPluginOnceAndAttachesDelegate() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        File apk = new File(base.getFilesDir(), "base_plugin/com.xsg.tv.plugin/version-430/base.apk");
        // Clears the cached extracted plugin, so this launch must extract it from the assets
        // again.
        TvApplication.clearInternalBasePluginCache();
        launch();
        // The extracted file's MD5 and the MD5 the meta manager records must both equal the
        // bundled asset's.
        assertEquals(BASE_MD5, EncryptUtils.encryptMD5File2String(apk));
        assertEquals(BASE_MD5, MetaManager.getInst().getInstalledPluginMd5("com.xsg.tv.plugin"));
        Application delegate = TvApplication.getDelegate();
        assertTrue(delegate instanceof TvApplicationDelegate);
        // The delegate becomes BaseApplication's instance and is attached to the same base context
        // the host received.
        assertSame(delegate, BaseApplication.getInst());
        assertSame(base, delegate.getBaseContext());

        // the next launch keeps the copy: its recorded MD5 still matches, so nothing is wiped and copied again
        apk.setLastModified(1000);
        // The timestamp was set to 1000 just before this launch; finding it unchanged afterwards
        // proves the file was not rewritten.
        launch();
        assertEquals(1000, apk.lastModified());
        assertEquals(BASE_MD5, MetaManager.getInst().getInstalledPluginMd5("com.xsg.tv.plugin"));
        // Each attach builds its own delegate, even when the plugin copy is kept.
        assertNotSame(delegate, TvApplication.getDelegate());
    }

    @Test
    public void firstLaunchWipesPluginStateOnce() throws IOException {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        File installed = new File(base.getFilesDir(), "plugins/com.alvabex.tv.plugin/version-5/base.apk");
        File downloaded = new File(base.getFilesDir(), "plugin_download/com.alvabex.tv.plugin.jar");
        SharedPreferences meta = base.getSharedPreferences("plugin_meta_data", 0);
        // mw_project holds is_mw_project, the marker that the first-launch wipe has already run.
        SharedPreferences marker = base.getSharedPreferences("mw_project", 0);

        // left by a launch from before the marker
        leave(installed, downloaded);
        meta.edit().putBoolean("com.alvabex.tv.plugin-5", true).commit();
        // With the marker cleared, this launch counts as a first launch.
        marker.edit().clear().commit();
        launch();
        // The wipe removes the installed plugin file, the downloaded file and the matching meta
        // key together.
        assertFalse(installed.exists() || downloaded.exists() || meta.contains("com.alvabex.tv.plugin-5"));
        assertTrue(marker.getBoolean("is_mw_project", false));

        leave(installed, downloaded);
        meta.edit().putBoolean("com.alvabex.tv.plugin-5", true).commit();
        // The marker is now set, so the same left-over state survives this launch untouched.
        launch();
        assertTrue(installed.exists() && downloaded.exists() && meta.contains("com.alvabex.tv.plugin-5"));
    }

    @Test
    public void callbacksTheDelegateRegistersFireForHostEvents() {
        Application host = RuntimeEnvironment.getApplication();
        List<Object> seen = new ArrayList<>();
        // Both callbacks are registered on the delegate, while the events below are raised on the
        // host application.
        TvApplication.getDelegate().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                seen.add(activity);
            }
        });
        TvApplication.getDelegate().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                seen.add(level);
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        host.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The created activity comes first, then the trim level, showing that both kinds of host
        // event are forwarded in the order they occurred.
        assertEquals(Arrays.asList(activity, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN), seen);
    }
}
