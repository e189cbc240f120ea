/*
 * Keeps the app language in static state and switches the resource locale on request. initLanguage
 * must run first, because it records in appLocale the starting locale that later steps fall back
 * to. reloadLanguage is driven by the stored "app_language" preference, while setLanguage applies
 * a given code directly. Both end in applyLanguage, which sets the language field and calls
 * broadcastLanguageChange, which reinitialises StringTranslator and, when asked to notify, sends a
 * language-changed event and a user notification on the EventBus.
 */
package com.fentevik.carservice.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.fentevik.carservice.bus.StringTranslator;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.bus.EventBus;

import java.util.Locale;

/**
 * Provides methods to change app's language
 */
public class LanguageManager {

    /**
     * Language code last applied or taken over; null until initLanguage has run.
     */
    private static String language;

    private static Locale appLocale;

    public static void initLanguage(final Application application) {
        // A stored "none" later resolves to this starting locale.
        appLocale = application.getResources().getConfiguration().locale;
        // An empty fallback means a stored "none" keeps appLocale's language and sends no events.
        reloadLanguage(application, "");
    }

    private static void reloadLanguage(final Application application, final String fallbackLanguage) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        final String storedLanguage = sharedPreferences.getString("app_language", "none");
        applyLanguage(application, storedLanguage, false, fallbackLanguage);
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLocale(final Application application, final Locale locale) {
        appLocale = locale;
        // The new locale's language becomes the fallback, so a stored "none" takes it over and
        // notifies listeners without touching resources.
        reloadLanguage(application, locale.getLanguage());
    }

    public static void setLanguage(final Application application, final String language) {
        // With persistent set, even "none" changes the resources, back to appLocale.
        applyLanguage(application, language, true, "");
    }

    /**
     * Applies the given language. "none" from the preferences keeps the current resources and only takes over the given
     * fallback language (or the language of the app locale); otherwise the locale of the resources is changed.
     */
    private static void applyLanguage(final Application application, final String language, final boolean persistent, final String fallbackLanguage) {
        if ("none".equals(language) && !persistent) {
            if ((fallbackLanguage != null) && (!"".equals(fallbackLanguage))) {
                LanguageManager.broadcastLanguageChange(application, true);
                LanguageManager.language = fallbackLanguage;
            } else {
                LanguageManager.broadcastLanguageChange(application, false);
                LanguageManager.language = appLocale.getLanguage();
            }
        } else {
            Locale newLocale = null;
            if ("none".equals(language)) {
                newLocale = appLocale;
            } else if ((language.contains("-r")) || (language.contains("-"))) {
                // Splits on "-" or "-r", so "en-US" gives ("en","US") and "pt-rBR" gives
                // ("pt","BR") as language and country.
                final String[] locSpec = language.split("\\-(r)?");
                newLocale = new Locale(locSpec[0], locSpec[1]);
            } else {
                newLocale = new Locale(language);
            }

            if (newLocale != null) {
                final Resources res = application.getResources();
                final Configuration config = res.getConfiguration();
                config.locale = newLocale;
                res.updateConfiguration(config, res.getDisplayMetrics());
                // The JVM default follows too, so locale-aware formatting elsewhere matches the
                // resources.
                Locale.setDefault(newLocale);

                LanguageManager.broadcastLanguageChange(application, true);
                LanguageManager.language = newLocale.getLanguage();
            }
        }
    }

    private static void broadcastLanguageChange(final Application context, final boolean notify) {
        // Runs on every change, notified or not, so translated strings follow the current
        // resources.
        StringTranslator.init(context);

        if (notify) {
            final NotifyEvent languageEvent = new NotifyEvent("com.fentevik.intent.service.LANG_CHANGED");
            EventBus.getInstance().dispatch(languageEvent);

            final Event event = new NotifyEvent("com.fentevik.intent.service.NOTIFY_USER");
            // The user notification carries the current device status as its int value.
            event.setIntValue(DeviceState.getInstance().getStatus());
            EventBus.getInstance().post(event);
        }
    }

}
