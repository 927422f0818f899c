package com.alvabex.storage.sp.item;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of items under one key, matching one object of the server's settings JSON. The prefs file
 * keeps the group as the JSON text of its items' values under the group key, so two groups may use
 * the same sub-keys without clashing.
 */
public class NestedItem implements IItem<List<BaseItem<?>>> {
    private final String key;
    private final List<BaseItem<?>> subItems = new ArrayList<>();

    public NestedItem(String key) {
        this.key = key;
    }

    public <T extends BaseItem<?>> T addSubItem(T item) {
        subItems.add(item);
        return item;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * The group's items, in the order they were added.
     */
    @Override
    public List<BaseItem<?>> get() {
        return subItems;
    }

    /**
     * The current values of the group's items, keyed by sub-key.
     */
    public JSONObject toJson() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (BaseItem<?> item : subItems) {
            values.put(item.getKey(), item.get());
        }
        return new JSONObject(values);
    }
}
