package com.alvabex.storage.sp.item;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * A text setting. The default may be null.
 */
public class StringItem extends BaseItem<String> {

    public StringItem(String key, String defaultValue, boolean serverSync, int version) {
        super(key, defaultValue, serverSync, version);
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        // A null value removes the key, so the default comes back on the next load.
        editor.putString(getKey(), get());
    }

    /**
     * A server value that is not text (a number, or a JSON object or array) is kept as its JSON
     * text; JSON null gives null.
     */
    @Override
    protected String convert(Object raw) {
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        return raw instanceof String ? (String) raw : raw.toString();
    }
}
