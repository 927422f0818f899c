/*
 * Reads the oaid from a vendor content provider instead of a bound service. isSupported asks,
 * through a LazyCall, whether the provider's authority resolves in the package manager. getIdInfo
 * queries the provider's root URI with "oaid" as the selection argument and reads the "value"
 * column of the first row. Any failure during the query is swallowed and gives null.
 */
package com.ss.android.deviceregister.base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.ss.android.deviceregister.utils.LazyCall;

final class MeizuIdProvider implements IdSupplier {
    private LazyCall<Boolean> availabilityChecker = new LazyCall<Boolean>() {
        @Override
        protected Boolean compute(Object... args) {
            try {
                Context context = (Context) args[0];
                PackageManager pm = context.getPackageManager();
               // A missing PackageManager or an authority that does not resolve means unsupported,
               // and any exception in the lookup also yields false.
               return pm != null && pm.resolveContentProvider("com.meizu.flyme.openidsdk",
                       0) != null;
            } catch (Exception ignore) {
            }
            return false;
        }
    };

    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            return false;
        }
        return availabilityChecker.get(context);
    }

    @Override
    public IdInfo getIdInfo(Context context) {
        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Projection and selection are both null; only the selection argument "oaid" is
            // passed.
            cursor = resolver.query(uri,
                    null, null, new String[]{"oaid"}, null);
            // Any non-null cursor produces an IdInfo, even when its id ends up null because the
            // column is absent.
            if (cursor != null) {
                IdInfo info = new IdInfo();
                info.id = readOaidFromCursor(cursor);
                return info;
            }
        } catch (Throwable ignored) {
        } finally {
            // Closing in finally releases the cursor whether the read returns, throws or finds
            // nothing.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private String readOaidFromCursor(Cursor cursor) {
        String oaid = null;
        if (cursor == null) {
            return oaid;
        }
        if (cursor.isClosed()) {
            return oaid;
        }
        // The result of moveToFirst is not checked; with no rows, the getString below throws and
        // getIdInfo's catch leads to a null return.
        cursor.moveToFirst();
        // A negative index means the column is absent, leaving the id null.
        int columnIndex = cursor.getColumnIndex("value");
        if (columnIndex >= 0) {
            oaid = cursor.getString(columnIndex);
        }
        return oaid;
    }
}
