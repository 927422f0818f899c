/*
 * Starts the app's ads entry activity under Robolectric with different extras and channels, then
 * checks the open_url extra it ends up with. On a "tcl" channel the link is built from videoId,
 * episodeId and cmdInfo, and an open_url given in the extras is kept. On another channel no link
 * is added.
 */
package com.alvabex.android.business.tvbase.base.app.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schema entry another app starts (the class the application names): a "tcl" channel's extras become the detail link. */
@RunWith(RobolectricTestRunner.class)
public class AdsAppActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The component comes from BaseApplication's ads activity class, but TransparentAdsAppActivity
     * is built. setup() drives the activity through create and resume, so any rewrite of the
     * intent is done before get() returns.
     */
    private Activity start(Intent extras) {
        Intent intent = extras.setClass(app, BaseApplication.getInst().getAdsAppActivity());
        return Robolectric.buildActivity(TransparentAdsAppActivity.class, intent).setup().get();
    }

    @Test
    public void tclChannelExtrasBecomeTheDetailLink() {
        BaseApplication.getInst().setChannel("tcl_box");
        // Traced against the expected link, videoId 12 becomes album_id, episodeId 3 becomes
        // episode_id and cmdInfo voice becomes enter_from.
        Activity entry = start(new Intent().putExtra("videoId", "12").putExtra("episodeId", "3")
                .putExtra("cmdInfo", "voice"));
        assertEquals("snssdk1840://detail/enter_detail?album_id=12&episode_id=3&enter_from=voice",
                entry.getIntent().getStringExtra("open_url"));

        String link = "snssdk1840://detail/enter_detail?album_id=7";
        // Here the given open_url wins, even though episodeId alone is also present.
        entry = start(new Intent().putExtra("episodeId", "3").putExtra("open_url", link));
        assertEquals(link, entry.getIntent().getStringExtra("open_url"));

        // The channel is read when the activity starts, so changing it here affects the next start
        // only.
        BaseApplication.getInst().setChannel("wasu");
        entry = start(new Intent().putExtra("videoId", "12"));
        assertNull(entry.getIntent().getStringExtra("open_url"));
    }
}
