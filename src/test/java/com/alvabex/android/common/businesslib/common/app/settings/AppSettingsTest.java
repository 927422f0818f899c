package com.alvabex.android.common.businesslib.common.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import com.alvabex.android.tv.NewProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings items kept in the prefs file "app_setting", shared with other code. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final SharedPreferences prefs = prefs();

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_setting", Context.MODE_PRIVATE);
    }

    /** A store loaded from this test's prefs file, in place of the one the test JVM keeps. */
    static AppSettings reload() throws Exception {
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AppSettings.getInstance();
    }

    /**
     * Leaves the next test a store with the code's defaults, as its new app would load (not none:
     * the next app's constructor would build it before the app has a context).
     */
    static void reset() throws Exception {
        prefs().edit().clear().commit();
        reload();
    }

    @After
    public void tearDown() throws Exception {
        reset();
        NewProcess.reset();
    }

    @Test
    public void itemsRoundTripThroughThePrefsFileKeepingOtherKeys() throws Exception {
        prefs.edit().putString("host_key", "kept").putString("ab_version", "stored")
                .putString("tv_tech_config", "{\"toast_fix\":1}").commit();
        AppSettings settings = reload();
        assertEquals("stored", settings.abVersion.get());
        assertTrue(settings.toastFix.enable());
        assertEquals(1, (int) settings.toastCompat.get());
        assertEquals(1, (int) settings.videoSpBlockEnabled.get());

        settings.lastHintVersion.set(7);
        // A group item with value sync mode 1 is also written under its own key.
        settings.castFrequentlyLogUpload.set(false);
        assertEquals(7, prefs.getInt("last_hint_version", 0));
        assertEquals(0, prefs.getInt("cast_frequently_log_upload", -1));
        assertEquals("kept", prefs.getString("host_key", null));

        settings = reload();
        assertEquals(7, (int) settings.lastHintVersion.get());
        assertFalse(settings.castFrequentlyLogUpload.enable());
        assertTrue(settings.toastFix.enable());
        assertEquals("kept", prefs.getString("host_key", null));
    }

    @Test
    public void serverJsonChangesOnlyServerItemsOfItsKind() throws Exception {
        AppSettings settings = reload();
        settings.updateSettingsFromServer(new JSONObject("{\"ab_version\":\"server\",\"last_hint_version\":9,"
                + "\"video_sp_block_enabled\":\"off\",\"tv_tech_config\":{\"toast_fix\":1}}"));
        assertEquals("server", settings.abVersion.get());
        assertEquals(0, (int) settings.lastHintVersion.get());
        assertEquals(1, (int) settings.videoSpBlockEnabled.get());
        assertTrue(settings.toastFix.enable());

        settings = reload();
        assertEquals("server", settings.abVersion.get());
        assertTrue(settings.toastFix.enable());
    }
}
