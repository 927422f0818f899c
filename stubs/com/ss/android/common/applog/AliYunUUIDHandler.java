/* Stand-in for the outside SDK class com.ss.android.common.applog.AliYunUUIDHandler (a vendor UUID source handed to the logger); only the members this project calls. */
package com.ss.android.common.applog;

public final class AliYunUUIDHandler {
    private static final AliYunUUIDHandler INSTANCE = new AliYunUUIDHandler();

    private AliYunUUIDHandler() {
    }

    public static AliYunUUIDHandler inst() {
        return INSTANCE;
    }
}
