package com.alvabex.android.common.businesslib.common.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;

/**
 * Starts the app bootstrap from the provider's onCreate when enabled in settings.
 */
public class AppInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // A ContentProvider's onCreate runs before Application.onCreate, so the bootstrap starts
        // as early as possible.
        initBootstrap();
        return true;
    }

    private void initBootstrap() {
        // Runs only when the preloadTtnetEnable setting is on: TTNet starts here, and the later
        // launch steps (CommonLaunchService, TvApplicationDelegate) then skip it.
        if (AppSettings.getInstance().preloadTtnetEnable.enable()) {
            AppBootstrap.getInstance().initNetwork();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // The provider serves no data. Every query and change returns null or 0.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
