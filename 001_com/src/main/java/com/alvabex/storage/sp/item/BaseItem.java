package com.alvabex.storage.sp.item;

import android.content.SharedPreferences;

/**
 * A typed value kept in a settings store under its key. It starts at its default; the store loads
 * the kept value into it, and set writes the new value back through the store.
 */
public abstract class BaseItem<T> implements IItem<T> {
    private final String key;
    private final T defaultValue;
    private final boolean serverSync;
    /**
     * The settings version the item came with. The store does not use it.
     */
    protected final int version;
    /**
     * 0, the default: an item inside a NestedItem is kept only in its group's entry. 1: it is also
     * written under its own key at the top of the prefs file, so code that opens the file directly,
     * before the settings store exists, can read it. Items outside a group always sit under their
     * own key.
     */
    private int valueSyncMode;
    private volatile T value;
    private ItemHost host;

    /**
     * @param serverSync whether updateSettingsFromServer may change the value
     */
    protected BaseItem(String key, T defaultValue, boolean serverSync, int version) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.serverSync = serverSync;
        this.version = version;
        this.value = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Changes the value and persists it. Before the store has loaded the item, only the value
     * changes.
     */
    public void set(T value) {
        this.value = value;
        ItemHost host = this.host;
        if (host != null) {
            host.save(this);
        }
    }

    public boolean isServerSync() {
        return serverSync;
    }

    public int getValueSyncMode() {
        return valueSyncMode;
    }

    public BaseItem<T> setValueSyncMode(int mode) {
        this.valueSyncMode = mode;
        return this;
    }

    /**
     * Takes the kept value (from the prefs file or the group's JSON) and the host that set writes
     * through. A missing value, or one of another kind, gives the default.
     */
    public void load(Object stored, ItemHost host) {
        T v = stored != null ? convert(stored) : null;
        this.value = v != null ? v : defaultValue;
        this.host = host;
    }

    /**
     * Takes a value sent by the server without persisting it. Returns whether the value changed; a
     * value of another kind is ignored.
     */
    public boolean update(Object serverValue) {
        T v = convert(serverValue);
        if (v == null || v.equals(value)) {
            return false;
        }
        value = v;
        return true;
    }

    /**
     * Puts the value under the item's key.
     */
    public abstract void writeTo(SharedPreferences.Editor editor);

    /**
     * Turns a kept or server value into the item's type, or null when it is of another kind.
     */
    protected abstract T convert(Object raw);
}
