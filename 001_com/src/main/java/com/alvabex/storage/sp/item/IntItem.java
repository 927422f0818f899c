package com.alvabex.storage.sp.item;

import android.content.SharedPreferences;

/**
 * An int setting, also used as a switch: enable() is true for any value above 0.
 */
public class IntItem extends BaseItem<Integer> {

    public IntItem(String key, int defaultValue, boolean serverSync, int version) {
        super(key, defaultValue, serverSync, version);
    }

    public boolean enable() {
        return get() > 0;
    }

    /**
     * Stores true as 1 and false as 0.
     */
    public void set(boolean enabled) {
        set(enabled ? 1 : 0);
    }

    @Override
    public IntItem setValueSyncMode(int mode) {
        super.setValueSyncMode(mode);
        return this;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putInt(getKey(), get());
    }

    /**
     * Numbers are cut to int; the server's true and false count as 1 and 0.
     */
    @Override
    protected Integer convert(Object raw) {
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof Boolean) {
            return (Boolean) raw ? 1 : 0;
        }
        return null;
    }
}
