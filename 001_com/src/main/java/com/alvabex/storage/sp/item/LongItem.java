/*
 * Holds a long setting, written with putLong and read back from any kept or server number.
 */
package com.alvabex.storage.sp.item;

import android.content.SharedPreferences;

/**
 * A long setting, such as a time or a delay in milliseconds.
 */
public class LongItem extends BaseItem<Long> {

    public LongItem(String key, long defaultValue, boolean serverSync, int version) {
        super(key, defaultValue, serverSync, version);
    }

    @Override
    public LongItem setValueSyncMode(int mode) {
        // Returns LongItem, so chained setup keeps the subtype.
        super.setValueSyncMode(mode);
        return this;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putLong(getKey(), get());
    }

    @Override
    protected Long convert(Object raw) {
        if (raw instanceof Number) {
            // A fraction is cut, so a server 1.9 gives 1; anything but a number gives null, which
            // load turns into the default.
            return ((Number) raw).longValue();
        }
        return null;
    }
}
