/*
 * One SQLiteOpenHelper backs all four table operations, and the synchronized getInstance creates
 * it on first use. query, update and delete pass their uri through where, which turns a row uri
 * into an _id condition and ANDs it with the caller's selection; insert takes no uri. The database
 * file opens on the first getReadableDatabase or getWritableDatabase call, not in the constructor,
 * and onCreate builds the table only when the file is new.
 */
package com.alvabex.android.foundation.download.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.alvabex.android.foundation.download.download.container.DownloadStatusRules;

/**
 * The download table, in the private database "ss_downloads.db". It takes uris the way the
 * platform download provider does: DownloadStatusRules.contentUri for the whole table, and that
 * uri with an id appended for one row, combined with any selection given.
 */
public class DownloadProvider {

    /**
     * DownloadInfo.fromCursor reads each of these columns with getColumnIndexOrThrow, so it throws
     * on a cursor whose projection leaves one of them out.
     */
    static final String TABLE = "downloads";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_URI = "uri";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_MIME_TYPE = "mimetype";
    static final String COLUMN_DATA = "_data";
    static final String COLUMN_HEADERS = "headers";
    static final String COLUMN_STATUS = "status";
    static final String COLUMN_VISIBILITY = "visibility";
    static final String COLUMN_TOTAL_BYTES = "total_bytes";
    static final String COLUMN_CURRENT_BYTES = "current_bytes";
    static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
    static final String COLUMN_ALLOW_ROAMING = "allow_roaming";
    static final String COLUMN_PACKAGE_NAME = "package_name";
    static final String COLUMN_DELETED = "deleted";

    /**
     * Guarded by the class lock of getInstance; the first caller's context supplies the
     * application context for the rest of the process.
     */
    private static DownloadProvider sInstance;

    private final SQLiteOpenHelper helper;

    private DownloadProvider(Context context) {
        // onCreate runs only when the file is first made and onUpgrade is empty, so a change to
        // the CREATE statement reaches only fresh databases unless the version number and upgrade
        // code change with it.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "ss_downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // An insert that leaves out a column gets these defaults: total_bytes -1,
                // current_bytes 0, allowed_network_types -1, allow_roaming 1 and deleted 0.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_URI + " TEXT, "
                        + COLUMN_TITLE + " TEXT, "
                        + COLUMN_MIME_TYPE + " TEXT, "
                        + COLUMN_DATA + " TEXT, "
                        + COLUMN_HEADERS + " TEXT, "
                        + COLUMN_STATUS + " INTEGER, "
                        + COLUMN_VISIBILITY + " INTEGER, "
                        + COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
                        + COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                        + COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER DEFAULT -1, "
                        + COLUMN_ALLOW_ROAMING + " INTEGER DEFAULT 1, "
                        + COLUMN_PACKAGE_NAME + " TEXT, "
                        + COLUMN_DELETED + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DownloadProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadProvider(context);
        }
        return sInstance;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    long insert(ContentValues values) {
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
    }

    /**
     * For contentUri itself the caller's selection passes through unchanged, even when it is null.
     * For contentUri with /5 appended and selection "visibility=1", the result is "_id=5 AND
     * (visibility=1)". The parentheses keep an OR inside the selection from escaping the id
     * condition.
     */
    private static String where(Uri uri, String selection) {
        String rowSelection = null;
        if (!DownloadStatusRules.INSTANCE.contentUri.equals(uri)) {
            rowSelection = COLUMN_ID + "=" + ContentUris.parseId(uri);
        }
        if (rowSelection == null) {
            return selection;
        }
        if (selection == null || selection.isEmpty()) {
            return rowSelection;
        }
        return rowSelection + " AND (" + selection + ")";
    }
}
