package com.alvabex.android.common.businesslib.common.app.settings;

import android.content.Context;

import com.alvabex.android.tv.application.TvApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app from its manifest, with two files in place before it attaches: startup.json tells the
 * urgent check that the last launch was long ago (tests start the app many times a second, which
 * it would take for a crash loop), and urgent_settings holds a settings reply for the attach-time
 * hand-over.
 */
public class SettingsTestApp extends TvApplication {
    static final String URGENT_REPLY = "{\"message\":\"success\",\"data\":{\"default\":{},\"app\":{\"ab_version\":\"urgent\"}}}";

    @Override
    public void attachBaseContext(Context base) {
        write(base, "startup.json", "{}");
        write(base, "urgent_settings", urgentReply());
        super.attachBaseContext(base);
    }

    String urgentReply() {
        return URGENT_REPLY;
    }

    private static void write(Context base, String name, String text) {
        try (FileOutputStream out = new FileOutputStream(new File(base.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
