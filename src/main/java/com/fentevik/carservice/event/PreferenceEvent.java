package com.fentevik.carservice.event;

import android.content.SharedPreferences;

/**
 * An event with a SharedPreferences backend. The type of getter called
 * determines the return value.
 */
public class PreferenceEvent extends Event {

    private SharedPreferences preferences;

    /**
     * @param action The key to look up in the SharedPreferences.
     */
    public PreferenceEvent(SharedPreferences sp, final String action) {
        // The action also serves as the preference key read by both getters.
        super(action);
        this.preferences = sp;
    }

    /**
     * @param def The default value, if the action setting was not set yet.
     * @return The value of the SharedPreference associated with the action.
     */
    public boolean getBooleanPreference(boolean def) {
        // Reads the preference on every call, so later preference edits show up. SharedPreferences
        // throws ClassCastException if the key holds a non-boolean.
        return this.preferences.getBoolean(this.action, def);
    }

    /**
     * @param def The default value, if the action setting was not set yet.
     * @return The value of the SharedPreference associated with the action.
     */
    public String getStringPreference(String def) {
        // SharedPreferences throws ClassCastException if the key holds a non-string value.
        return this.preferences.getString(this.action, def);
    }
}
