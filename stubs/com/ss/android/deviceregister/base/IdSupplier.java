/* Stand-in for the outside SDK interface com.ss.android.deviceregister.base.IdSupplier (a vendor source of an advertising id); only the members this project's providers implement. */
package com.ss.android.deviceregister.base;

import android.content.Context;

interface IdSupplier {
    boolean isSupported(Context context);

    IdInfo getIdInfo(Context context);
}
