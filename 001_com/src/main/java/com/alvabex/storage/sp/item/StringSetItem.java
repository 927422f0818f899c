package com.alvabex.storage.sp.item;

import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of strings. The prefs file keeps it as a string set; a group's JSON and the server send it
 * as an array.
 */
public class StringSetItem extends BaseItem<Set<String>> {

    public StringSetItem(String key, Set<String> defaultValue, boolean serverSync, int version) {
        super(key, defaultValue, serverSync, version);
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putStringSet(getKey(), get());
    }

    /**
     * Always copies, so the set the item holds is never the one the prefs file hands out.
     */
    @Override
    protected Set<String> convert(Object raw) {
        if (raw instanceof Collection) {
            Set<String> set = new HashSet<>();
            for (Object o : (Collection<?>) raw) {
                set.add(String.valueOf(o));
            }
            return set;
        }
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            Set<String> set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                set.add(array.optString(i));
            }
            return set;
        }
        return null;
    }
}
