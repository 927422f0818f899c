package com.alvabex.android.common.businesslib.legacy.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The cache clean when the app's last activity stops: it empties the cache dir when a limit is
 * passed (24 h since the last clean, over 300 MB, over 1 % of the data partition, under 10 % of it
 * free) and not under them; the test key's five-minute limits show their notice.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCacheManagerTest {
    private static final long HOUR = 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = BaseAppData.getSmallDataSp(app);

    /**
     * Sets the state (data partition in 4 KB blocks, a cache file of the given size, the last
     * clean that long ago), stops the only activity, and tells whether the cache was cleaned.
     */
    private boolean cleanedOnLastStop(int blocks, int availableBlocks, long cacheBytes, long sinceClean)
            throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, availableBlocks, availableBlocks);
        File cached = new File(app.getCacheDir(), "cached.bin");
        try (RandomAccessFile file = new RandomAccessFile(cached, "rw")) {
            file.setLength(cacheBytes);
        }
        long last = System.currentTimeMillis() - sinceClean;
        prefs.edit().putLong("last_clean_cache_time", last).commit();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        for (int i = 0; i < 300 && prefs.getLong("last_clean_cache_time", 0) == last; i++) {
            Thread.sleep(10);
        }
        boolean cleaned = prefs.getLong("last_clean_cache_time", 0) != last;
        assertEquals(cleaned, !cached.exists());
        return cleaned;
    }

    @Test
    public void lastStopCleansOverALimitOnlyAndTheTestKeyShowsItsNotice() throws Exception {
        int blocks = 16_000_000; // 62,500 MB
        assertFalse(cleanedOnLastStop(blocks, blocks / 2, 1024, HOUR));
        assertTrue(cleanedOnLastStop(blocks, blocks / 2, 1024, 25 * HOUR));
        assertTrue(cleanedOnLastStop(blocks, blocks / 2, 301L << 20, HOUR));
        assertFalse(cleanedOnLastStop(25_600, 12_800, 1L << 20, HOUR));
        assertTrue(cleanedOnLastStop(25_600, 12_800, 2L << 20, HOUR));
        assertTrue(cleanedOnLastStop(blocks, blocks / 20, 1024, HOUR));

        // The test key's five-minute limit, checked on the task thread; its notice shows on the
        // main thread.
        SettingsStore.getInstance().getPreferences().edit()
                .putBoolean("video_auto_clean_cache_test_btn_enabled", true).commit();
        AppSettings.getInstance().blockLogicOpt.set(true);
        assertTrue(cleanedOnLastStop(blocks, blocks * 6 / 10, 1024, 6 * 60 * 1000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("触发了自动清理缓存：距离上次清理超过5分钟",
                ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("toast_tag")).getText().toString());
    }
}
