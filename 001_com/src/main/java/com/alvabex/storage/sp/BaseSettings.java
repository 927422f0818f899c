package com.alvabex.storage.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvabex.storage.sp.item.BaseItem;
import com.alvabex.storage.sp.item.IItem;
import com.alvabex.storage.sp.item.ItemHost;
import com.alvabex.storage.sp.item.NestedItem;
import com.pluto.Pluto;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A store of typed items kept in one prefs file. The constructor runs initItems and addItems, then
 * loads each item's kept value; a missing one keeps the default given in the code. Items write only
 * their own keys, so other keys that other code keeps in the same file are left as they are.
 */
public abstract class BaseSettings {
    protected List<IItem<?>> mItems = new ArrayList<>();

    private final SharedPreferences mPrefs;
    /**
     * True writes with apply (in the background), false with commit (before set returns).
     */
    private final boolean mAsync;

    /**
     * A top-level item is written under its own key.
     */
    private final ItemHost mItemHost = new ItemHost() {
        @Override
        public void save(BaseItem<?> item) {
            synchronized (BaseSettings.this) {
                SharedPreferences.Editor editor = mPrefs.edit();
                item.writeTo(editor);
                finish(editor);
            }
        }
    };

    protected BaseSettings(Context context, String spName, boolean async) {
        mPrefs = Pluto.getSharedPreferences(context, spName, Context.MODE_PRIVATE);
        mAsync = async;
        initItems();
        addItems();
        loadItems();
    }

    protected abstract void initItems();

    protected abstract void addItems();

    public List<IItem<?>> getAllItems() {
        return mItems;
    }

    /**
     * Item key to the text describing the item.
     */
    public abstract Map<String, String> getAllItemDescs();

    public <T extends IItem<?>> T addItem(T item) {
        mItems.add(item);
        return item;
    }

    /**
     * Applies the server's settings JSON: a top-level item takes the value under its key, a group's
     * items take the values in the object under the group key. Only items made with serverSync true
     * change, and keys the JSON lacks leave the value as it is. What changed is written in one go.
     */
    public synchronized void updateSettingsFromServer(JSONObject json) {
        SharedPreferences.Editor editor = mPrefs.edit();
        boolean changed = false;
        for (IItem<?> item : mItems) {
            if (item instanceof NestedItem) {
                NestedItem group = (NestedItem) item;
                JSONObject groupJson = json.optJSONObject(group.getKey());
                if (groupJson == null) {
                    continue;
                }
                boolean groupChanged = false;
                for (BaseItem<?> subItem : group.get()) {
                    if (subItem.isServerSync() && groupJson.has(subItem.getKey())
                            && subItem.update(groupJson.opt(subItem.getKey()))) {
                        groupChanged = true;
                    }
                }
                if (groupChanged) {
                    writeGroup(editor, group);
                    changed = true;
                }
            } else {
                BaseItem<?> baseItem = (BaseItem<?>) item;
                if (baseItem.isServerSync() && json.has(baseItem.getKey())
                        && baseItem.update(json.opt(baseItem.getKey()))) {
                    baseItem.writeTo(editor);
                    changed = true;
                }
            }
        }
        if (changed) {
            finish(editor);
        }
    }

    private void loadItems() {
        Map<String, ?> stored = mPrefs.getAll();
        for (IItem<?> item : mItems) {
            if (item instanceof NestedItem) {
                final NestedItem group = (NestedItem) item;
                JSONObject groupJson = parseGroup(stored.get(group.getKey()));
                // An item of a group is written by writing its whole group.
                ItemHost groupHost = new ItemHost() {
                    @Override
                    public void save(BaseItem<?> changed) {
                        synchronized (BaseSettings.this) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            writeGroup(editor, group);
                            finish(editor);
                        }
                    }
                };
                for (BaseItem<?> subItem : group.get()) {
                    subItem.load(groupJson != null ? groupJson.opt(subItem.getKey()) : null, groupHost);
                }
            } else {
                BaseItem<?> baseItem = (BaseItem<?>) item;
                baseItem.load(stored.get(baseItem.getKey()), mItemHost);
            }
        }
    }

    /**
     * Unreadable text counts as no kept values, so the group's items keep their defaults.
     */
    private static JSONObject parseGroup(Object stored) {
        if (!(stored instanceof String)) {
            return null;
        }
        try {
            return new JSONObject((String) stored);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The group's JSON under the group key, and each item with value sync mode 1 under its own key.
     */
    private void writeGroup(SharedPreferences.Editor editor, NestedItem group) {
        editor.putString(group.getKey(), group.toJson().toString());
        for (BaseItem<?> subItem : group.get()) {
            if (subItem.getValueSyncMode() == 1) {
                subItem.writeTo(editor);
            }
        }
    }

    private void finish(SharedPreferences.Editor editor) {
        if (mAsync) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
