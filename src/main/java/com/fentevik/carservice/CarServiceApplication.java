package com.fentevik.carservice;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fentevik.carservice.util.LanguageManager;

/**
 * The app's Application: applies the chosen app language at start and whenever it changes.
 */
public class CarServiceApplication extends Application {

    // Kept in a field, because SharedPreferences holds its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener languageListener = (preferences, key) -> {
        if ("app_language".equals(key)) {
            LanguageManager.setLanguage(this, preferences.getString(key, "none"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LanguageManager.initLanguage(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(languageListener);
    }
}
