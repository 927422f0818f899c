package com.alvabex.android.common.businesslib.settings;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Interface to handle preferences and the settings json they are filled from.
 */
public interface SettingsHandler {

    /**
     * Reset settings to their local state.
     */
    void reset();

    /**
     * Called when SharedPreferences are loaded into memory.
     *
     * @param prefs The preference instance to read values from
     */
    void onPrefsReady(SharedPreferences prefs);

    /**
     * Called when settings json has been loaded.
     *
     * @param json The json data we got from settings
     */
    void onSettingsLoaded(JSONObject json);

    /**
     * Called when new settings are ready to be written into preferences.
     *
     * @param editor The editor to store values with
     */
    void onEditorReady(SharedPreferences.Editor editor);

    /**
     * Check whether the json data has valid fields.
     * @return true if the handler handles the json data , false otherwise
     */
    boolean isValid(JSONObject json);

    /**
     * Restore preferences values from local storage.
     */
    void refresh();
}
