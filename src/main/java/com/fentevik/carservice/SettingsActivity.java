/*
 * Settings screen for the car service: it builds the preference list, keeps each entry's summary
 * showing its value, and passes edits on to the rest of the app. On phone-size screens
 * onPostCreate calls addPreferences, which stacks every section into one list. On large screens
 * onBuildHeaders loads headers, and each header opens one of the nested fragments, which build the
 * same sections. Most listeners store the new value in the default SharedPreferences and post a
 * PreferenceEvent on the EventBus. The adapter listeners also copy values into DeviceState and
 * raise a static flag; onPause checks that flag, writes the settings to the device and posts a
 * toast event with the result.
 */
package com.fentevik.carservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.settings.SettingsCodecFactory;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.event.PreferenceEvent;

import java.util.List;

/**
 * Holds the shared listener classes and the static helpers that both the single-list build and the
 * fragments use, so each section is wired the same way in both layouts.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Static, so a change made in any fragment or in the single list counts, whichever instance is
     * paused; the five adapter listeners raise it and onPause reads and clears it.
     */
    private static boolean adapterSettingsChanged;
    /**
     * Request code passed to requestPermissions by the log-dump listener and matched in
     * onRequestPermissionsResult to pick out that answer.
     */
    private static final int WRITE_LOGS_PERMISSION_REQUEST = 1;
    /**
     * Holds no state of its own, so one instance serves every preference that applyDefaultListener
     * wires up.
     */
    private static DefaultPreferenceChangeListener defaultChangeListener = new DefaultPreferenceChangeListener();

    /**
     * Power-on event list; reuses the default summary, store and post steps, and first mirrors the
     * choice into DeviceState as an index.
     */
    private static class PowerOnEventChangeListener extends DefaultPreferenceChangeListener {

        private PowerOnEventChangeListener() {
        }

        /**
         * Returns whatever the default listener returns, which is always true, so the framework
         * also stores the chosen value.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            adapterSettingsChanged = true;
            ListPreference pref = (ListPreference) preference;
            // The device gets the entry's position, not its value text; picking the third entry
            // sends (byte) 2.
            DeviceState.getInstance().setPowerOnEvent((byte) pref.findIndexOfValue(newValue.toString()));
            return super.onPreferenceChange(preference, newValue);
        }
    };

    /**
     * Power-on delay field; mirrors the number into DeviceState before the decimal listener stores
     * and posts it.
     */
    private static class PowerOnDelayChangeListener extends DecimalPreferenceChangeListener {
        PowerOnDelayChangeListener(int summaryStringId) {
            super(summaryStringId);
        }

        /**
         * The empty check runs here before parsing, so an empty entry neither raises the flag nor
         * reaches Integer.parseInt.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            String val = newValue.toString();
            // Returning false rejects the edit, so the framework keeps the old value and the
            // summary is left as it was.
            if (val.isEmpty())
                return false;
            adapterSettingsChanged = true;
            // Parses the text as a base-10 int, so "15" gives a power-on delay of 15 in
            // DeviceState.
            DeviceState.getInstance().setPowerOnDelay(Integer.parseInt(val));
            return super.onPreferenceChange(preference, newValue);
        }
    };

    /**
     * Same pattern as the power-on list, using setPowerOffEvent.
     */
    private static class PowerOffEventChangeListener extends DefaultPreferenceChangeListener {
        private PowerOffEventChangeListener() {
        }

        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            adapterSettingsChanged = true;
            ListPreference pref = (ListPreference) preference;
            DeviceState.getInstance().setPowerOffEvent((byte) pref.findIndexOfValue(newValue.toString()));
            return super.onPreferenceChange(preference, newValue);
        }
    };

    /**
     * Same pattern as the power-on delay, using setPowerOffDelay.
     */
    private static class PowerOffDelayChangeListener extends DecimalPreferenceChangeListener {
        PowerOffDelayChangeListener(int summaryStringId) {
            super(summaryStringId);
        }

        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            String val = newValue.toString();
            if (val.isEmpty())
                return false;
            adapterSettingsChanged = true;
            DeviceState.getInstance().setPowerOffDelay(Integer.parseInt(val));
            return super.onPreferenceChange(preference, newValue);
        }
    };

    /**
     * Same pattern as the power-on delay, using setAdapterSleepDelay.
     */
    private static class AdapterSleepDelayChangeListener extends DecimalPreferenceChangeListener {
        AdapterSleepDelayChangeListener(int summaryStringId) {
            super(summaryStringId);
        }

        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            String val = newValue.toString();
            if (val.isEmpty())
                return false;
            adapterSettingsChanged = true;
            DeviceState.getInstance().setAdapterSleepDelay(Integer.parseInt(val));
            return super.onPreferenceChange(preference, newValue);
        }
    };

    /**
     * Language list; it does not store or post anything itself, and the activity is rebuilt so the
     * screen can be shown in the new language.
     */
    private static class AppLanguageChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * The activity to rebuild; the interface fragment fills it from getActivity(), so that
         * fragment must be hosted by SettingsActivity.
         */
        private SettingsActivity activity;

        AppLanguageChangeListener(SettingsActivity activity) {
            this.activity = activity;
        }

        /**
         * Looks up the entry whose value matches the text and shows its label; an unknown value
         * gives index -1 and clears the summary.
         */
        public void updateSummary(Preference preference, Object newValue) {
            String value = newValue.toString();
            ListPreference pref = (ListPreference) preference;
            int idx = pref.findIndexOfValue(value);
            preference.setSummary(idx >= 0 ? pref.getEntries()[idx] : null);
        }

        /**
         * Returns true, so the framework stores the new language; the rebuilt activity then builds
         * its summary from the stored value.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            activity.recreate();
            updateSummary(preference, newValue);
            return true;
        }
    }

    /**
     * Adapter-type list that turns one dependent preference on or off; it sets the summary but
     * does not post an event.
     */
    private static class DeviceTypeChangeListener implements Preference.OnPreferenceChangeListener {

        private Preference dependentPreference;

        DeviceTypeChangeListener(Preference dependent) {
            dependentPreference = dependent;
        }

        /**
         * Also called once at build time with the stored value, so the dependent's enabled state
         * matches the saved type before any edit.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = newValue.toString();
            // Only the exact value "1" enables the dependent; "2", "none" or any other text
            // disables it.
            if ("1".equals(value))
                dependentPreference.setEnabled(true);
            else
                dependentPreference.setEnabled(false);
            ListPreference pref = (ListPreference) preference;
            int idx = pref.findIndexOfValue(value);
            preference.setSummary(idx >= 0 ? pref.getEntries()[idx] : null);
            return true;
        }
    }

    /**
     * Number fields whose summary is a format string with one argument; the subclasses add their
     * own DeviceState update in front of this.
     */
    private static class DecimalPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * Id of a string resource that takes the value as its only format argument.
         */
        private int summaryStringId;

        DecimalPreferenceChangeListener(int summaryStringId) {
            this.summaryStringId = summaryStringId;
        }

        /**
         * Used at build time; it skips the empty check, so an unset value gives the format string
         * with an empty argument.
         */
        void updateSummary(Preference preference, Object newValue) {
            preference.setSummary(preference.getContext().getString(summaryStringId, newValue.toString()));
        }

        /**
         * With value "30", the summary becomes getString(id, "30"), then the value is stored and
         * posted as a string.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = newValue.toString();
            // An empty entry returns false here, so the framework does not store it and no event
            // is posted.
            if (value.isEmpty())
                return false;
            preference.setSummary(preference.getContext().getString(summaryStringId, value));
            postPreferenceEvent(preference, value);
            return true;
        }
    }

    /**
     * Reverse-gear app choice; it enables the three related settings only when an app is chosen.
     */
    private static class LaunchAppOnReverseGearChangeListener implements Preference.OnPreferenceChangeListener {
        private Preference onDelayPreference;
        private Preference offDelayPreference;
        private Preference offDoubleClickPreference;

        LaunchAppOnReverseGearChangeListener(Preference onDelay, Preference offDelay, Preference offDoubleClick) {
            onDelayPreference = onDelay;
            offDelayPreference = offDelay;
            offDoubleClickPreference = offDoubleClick;
        }

        /**
         * Run once at build time with the stored value, default "none", so when nothing is set the
         * three dependents start out disabled.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = newValue.toString();
            // Only the exact text "none" disables the dependents; any other value, including an
            // unknown one, enables all three.
            if ("none".equals(value)) {
                onDelayPreference.setEnabled(false);
                offDelayPreference.setEnabled(false);
                offDoubleClickPreference.setEnabled(false);
            }
            else {
                onDelayPreference.setEnabled(true);
                offDelayPreference.setEnabled(true);
                offDoubleClickPreference.setEnabled(true);
            }
            ListPreference pref = (ListPreference) preference;
            int idx = pref.findIndexOfValue(value);
            preference.setSummary(idx >= 0 ? pref.getEntries()[idx] : null);
            return true;
        }
    }

    /**
     * Base for plain list and text preferences, and for the two event-list subclasses, which reuse
     * its summary and posting steps.
     */
    private static class DefaultPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Lists show the label of the matching entry, or no summary if none matches; every other
         * preference type shows the raw text.
         */
        private void setSummaryValue(Preference preference, Object newValue) {
            String value = newValue.toString();
            if (preference instanceof ListPreference) {
                ListPreference pref = (ListPreference) preference;
                int idx = pref.findIndexOfValue(value);
                // findIndexOfValue compares text, so when updateSummary gets an index number it
                // looks for an entry whose value is that number as text: index 2 is looked up as
                // "2".
                preference.setSummary(idx >= 0 ? pref.getEntries()[idx] : null);
            } else {
                preference.setSummary(value);
            }
        }

        /**
         * Package-private entry point for build-time summaries, so subclasses and the build code
         * can set a summary without storing or posting.
         */
        void updateSummary(Preference preference, Object newValue) {
            setSummaryValue(preference, newValue);
        }

        /**
         * Always returns true, so the framework also persists the value after this listener has
         * stored it and posted the event.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            setSummaryValue(preference, newValue);
            postPreferenceEvent(preference, newValue.toString());
            return true;
        }
    };

    /**
     * Stores the new value, which the framework does only after the listener returned true, and
     * then posts the preference's event, so that a consumer on another thread reads the new value.
     */
    private static void postPreferenceEvent(Preference preference, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the event's consumer can read the new value right away.
        preferences.edit().putString(preference.getKey(), value).apply();
        EventBus.getInstance().post(new PreferenceEvent(preferences, preference.getKey()));
    }

    /**
     * Posts the shared preferences and the key rather than newValue. This is called before the new
     * value is stored; the service that takes it runs on the main thread after the store. Switched
     * on without the storage permission, it asks for the permission instead, and the answer is
     * posted in onRequestPermissionsResult.
     */
    private static class DumpLogsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only switching the option on checks the permission; switching it off always goes
            // straight to the post below.
            if (Boolean.TRUE.equals(newValue) && ContextCompat.checkSelfPermission(preference.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) preference.getContext(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_LOGS_PERMISSION_REQUEST);
                // Returns true even while the permission dialog is open, so the switch is stored
                // as on and the answer decides what follows.
                return true;
            }
            // The key is the literal "dump_logs" rather than the preference's own key, so this
            // listener only fits that one preference.
            EventBus.getInstance().post(new PreferenceEvent(PreferenceManager.getDefaultSharedPreferences(preference.getContext()), "dump_logs"));
            return true;
        }
    }

    /**
     * Fills the summary once from the stored value, with "" if unset, at build time. Nothing is
     * persisted and no PreferenceEvent is posted.
     */
    private static void applyDefaultListener(Preference preference) {
        preference.setOnPreferenceChangeListener(defaultChangeListener);
        defaultChangeListener.updateSummary(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * A new listener per preference, unlike applyDefaultListener, because each one holds its own
     * summary format id; the summary comes from the stored value, "" if unset.
     */
    private static void applyDecimalListener(Preference preference, int summaryStringId) {
        DecimalPreferenceChangeListener listener = new DecimalPreferenceChangeListener(summaryStringId);
        preference.setOnPreferenceChangeListener(listener);
        listener.updateSummary(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Builds the single-list layout by adding the sections one after another, in the same order as
     * the header fragments; a change to a fragment's wiring must be repeated here.
     */
    private void addPreferences() {
        // On large screens the headers and fragments supply the content, so nothing is added here
        // and the list stays empty until a header is picked.
        if (!isPhoneLayout(this))
            return;

        addPreferencesFromResource(R.xml.pref_service);
        applyDefaultListener(findPreference("license_username"));
        Preference deviceType = findPreference("adapter_type");
        Preference initDelay = findPreference("adapter_init_delay");
        applyDecimalListener(initDelay, R.string.pref_adapter_init_delay_summary);
        DeviceTypeChangeListener deviceTypeListener = new DeviceTypeChangeListener(initDelay);
        deviceType.setOnPreferenceChangeListener(deviceTypeListener);
        // Runs the listener once with the stored type, default "1", to set the init-delay's
        // enabled state and the list summary.
        deviceTypeListener.onPreferenceChange(deviceType, PreferenceManager.getDefaultSharedPreferences(deviceType.getContext()).getString(deviceType.getKey(), "1"));
        ((EditTextPreference) initDelay).getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 30)});
        applyDefaultListener(findPreference("display_type"));
        applyDefaultListener(findPreference("ehu_type"));

        // Without a connected device the whole adapter section is left out, and onPause then has
        // nothing to write.
        if (AdapterController.getInstance().getDevice() != null) {
            List<String> settingsParametersList = SettingsCodecFactory.getInstance().getSettingNames();
            // An empty list of setting names means the codec reports none, so the adapter section
            // is skipped just as it is with no device.
            if (!settingsParametersList.isEmpty()) {
                addPreferencesFromResource(R.xml.pref_adapter);

                EditTextPreference adapterSleepDelayPreference = (EditTextPreference) findPreference("adapter_sleep_delay");
                // Each adapter entry stays only if its name is in the codec's list; otherwise it
                // is removed from the screen and gets no listener.
                if (settingsParametersList.contains("adapter_sleep_delay")) {
                    // Seeds the field with the device's current value, so the edit dialog opens on
                    // what the adapter holds rather than on the stored preference.
                    adapterSleepDelayPreference.setText(String.valueOf(DeviceState.getInstance().getAdapterSleepDelay()));
                    adapterSleepDelayPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(10, 60)});
                    DecimalPreferenceChangeListener listener = new AdapterSleepDelayChangeListener(R.string.pref_adapter_sleep_delay_summary);
                    adapterSleepDelayPreference.setOnPreferenceChangeListener(listener);
                    // The summary is built from the DeviceState number, so it shows the device's
                    // value, e.g. 20 gives getString(id, "20").
                    listener.updateSummary(adapterSleepDelayPreference, DeviceState.getInstance().getAdapterSleepDelay());
                } else
                    getPreferenceScreen().removePreference(adapterSleepDelayPreference);

                ListPreference powerOnEventPreference = (ListPreference) findPreference("power_on_event");
                if (settingsParametersList.contains("power_on_event")) {
                    // Selects the list entry at the device's stored index, so an index of 1
                    // selects the second entry.
                    powerOnEventPreference.setValueIndex(DeviceState.getInstance().getPowerOnEvent());
                    DefaultPreferenceChangeListener listener = new PowerOnEventChangeListener();
                    powerOnEventPreference.setOnPreferenceChangeListener(listener);
                    // Passes the index itself, so the summary is found by matching that number's
                    // text against the entry values, as in DefaultPreferenceChangeListener.
                    listener.updateSummary(powerOnEventPreference, DeviceState.getInstance().getPowerOnEvent());
                } else
                    getPreferenceScreen().removePreference(powerOnEventPreference);

                EditTextPreference powerOnDelayPreference = (EditTextPreference) findPreference("power_on_delay");
                if (settingsParametersList.contains("power_on_delay")) {
                    powerOnDelayPreference.setText(String.valueOf(DeviceState.getInstance().getPowerOnDelay()));
                    powerOnDelayPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
                    DecimalPreferenceChangeListener listener = new PowerOnDelayChangeListener(R.string.pref_adapter_power_on_delay_summary);
                    powerOnDelayPreference.setOnPreferenceChangeListener(listener);
                    listener.updateSummary(powerOnDelayPreference, DeviceState.getInstance().getPowerOnDelay());
                } else
                    getPreferenceScreen().removePreference(powerOnDelayPreference);

                ListPreference powerOffEventPreference = (ListPreference) findPreference("power_off_event");
                if (settingsParametersList.contains("power_off_event")) {
                    powerOffEventPreference.setValueIndex(DeviceState.getInstance().getPowerOffEvent());
                    DefaultPreferenceChangeListener listener = new PowerOffEventChangeListener();
                    powerOffEventPreference.setOnPreferenceChangeListener(listener);
                    listener.updateSummary(powerOffEventPreference, DeviceState.getInstance().getPowerOffEvent());
                } else
                    getPreferenceScreen().removePreference(powerOffEventPreference);

                EditTextPreference powerOffDelayPreference = (EditTextPreference) findPreference("power_off_delay");
                if (settingsParametersList.contains("power_off_delay")) {
                    powerOffDelayPreference.setText(String.valueOf(DeviceState.getInstance().getPowerOffDelay()));
                    powerOffDelayPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
                    DecimalPreferenceChangeListener listener = new PowerOffDelayChangeListener(R.string.pref_adapter_power_off_delay_summary);
                    powerOffDelayPreference.setOnPreferenceChangeListener(listener);
                    listener.updateSummary(powerOffDelayPreference, DeviceState.getInstance().getPowerOffDelay());
                } else
                    getPreferenceScreen().removePreference(powerOffDelayPreference);
            }
        }

        // Trip computer section: one list summarized through the shared default listener.
        addPreferencesFromResource(R.xml.pref_bc);
        applyDefaultListener(findPreference("engine_downtime"));

        addPreferencesFromResource(R.xml.pref_interface);
        Preference appLanguage = findPreference("app_language");
        AppLanguageChangeListener listener = new AppLanguageChangeListener(this);
        appLanguage.setOnPreferenceChangeListener(listener);
        // Builds the language summary from the stored value, or from "en" when none is stored,
        // without rebuilding the activity.
        listener.updateSummary(appLanguage, PreferenceManager.getDefaultSharedPreferences(appLanguage.getContext()).getString(appLanguage.getKey(), "en"));
        applyDefaultListener(findPreference("gui_mode"));
        applyDefaultListener(findPreference("status_bar_position"));

        // Integration section: brightness levels bounded 0 to 100, the reverse-gear app with its
        // three dependents, player control mode and the log-dump switch.
        addPreferencesFromResource(R.xml.pref_integration);
        EditTextPreference nightBrightnessMinLevelPref = (EditTextPreference) findPreference("night_brightness_min_level");
        nightBrightnessMinLevelPref.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 100)});
        applyDecimalListener(nightBrightnessMinLevelPref, R.string.pref_night_brightness_min_level_summary);
        EditTextPreference dayBrightnessLevelPref = (EditTextPreference) findPreference("day_brightness_level");
        dayBrightnessLevelPref.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 100)});
        applyDecimalListener(dayBrightnessLevelPref, R.string.pref_day_brightness_level_summary);
        // The two delay fields get their listeners before the reverse-gear listener's build-time
        // call, so that call only changes whether they are enabled.
        Preference launchAppOnReverseGear = findPreference("launch_app_on_reverse_gear");
        Preference launchAppOnReverseGearOnDelayPreference = findPreference("launch_app_on_reverse_gear_on_delay");
        applyDecimalListener(launchAppOnReverseGearOnDelayPreference, R.string.pref_launch_app_on_reverse_gear_on_delay_summary);
        Preference launchAppOnReverseGearOffDelayPreference = findPreference("launch_app_on_reverse_gear_off_delay");
        applyDecimalListener(launchAppOnReverseGearOffDelayPreference, R.string.pref_launch_app_on_reverse_gear_off_delay_summary);
        Preference launchAppOnReverseGearOffDoubleClickPreference = findPreference("launch_app_on_reverse_gear_off_double_click");
        LaunchAppOnReverseGearChangeListener launchAppOnReverseGearListener =
                new LaunchAppOnReverseGearChangeListener(launchAppOnReverseGearOnDelayPreference, launchAppOnReverseGearOffDelayPreference, launchAppOnReverseGearOffDoubleClickPreference);
        launchAppOnReverseGear.setOnPreferenceChangeListener(launchAppOnReverseGearListener);
        // Same build-time call as in the fragment: sets the dependents' enabled state and the
        // summary from the stored choice.
        launchAppOnReverseGearListener.onPreferenceChange(launchAppOnReverseGear, PreferenceManager.getDefaultSharedPreferences(launchAppOnReverseGear.getContext()).getString(launchAppOnReverseGear.getKey(), "none"));
        ((EditTextPreference) launchAppOnReverseGearOnDelayPreference).getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 10)});
        ((EditTextPreference) launchAppOnReverseGearOffDelayPreference).getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
        applyDefaultListener(findPreference("audio_player_control_mode"));
        Preference dumpLogs = findPreference("dump_logs");
        // The log-dump switch gets no summary update; its listener only posts the event or asks
        // for the permission.
        dumpLogs.setOnPreferenceChangeListener(new DumpLogsPreferenceChangeListener());

        // Popup messages section: each threshold gets a range filter for its field and a decimal
        // listener for its summary.
        addPreferencesFromResource(R.xml.pref_popup_messages);
        EditTextPreference lowFuelThresholdPreference = (EditTextPreference) findPreference("low_fuel_threshold");
        lowFuelThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(1, 60)});
        applyDecimalListener(lowFuelThresholdPreference, R.string.pref_low_fuel_threshold_summary);
        EditTextPreference criticalFuelThresholdPreference = (EditTextPreference) findPreference("critical_fuel_threshold");
        criticalFuelThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(1, 60)});
        applyDecimalListener(criticalFuelThresholdPreference, R.string.pref_critical_fuel_threshold_summary);
        EditTextPreference lowRangeThresholdPreference = (EditTextPreference) findPreference("low_range_threshold");
        lowRangeThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(10, 1000)});
        applyDecimalListener(lowRangeThresholdPreference, R.string.pref_low_range_threshold_summary);
        EditTextPreference criticalRangeThresholdPreference = (EditTextPreference) findPreference("critical_range_threshold");
        criticalRangeThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(10, 1000)});
        applyDecimalListener(criticalRangeThresholdPreference, R.string.pref_critical_range_threshold_summary);
        EditTextPreference engineColdThresholdPreference = (EditTextPreference) findPreference("engine_cold_threshold");
        // Bounds from -50 to 100, the first range here below zero, so the filter is given a
        // negative lower bound.
        engineColdThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(-50, 100)});
        applyDecimalListener(engineColdThresholdPreference, R.string.pref_engine_cold_threshold_summary);
        EditTextPreference engineHotThresholdPreference = (EditTextPreference) findPreference("engine_hot_threshold");
        engineHotThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 150)});
        applyDecimalListener(engineHotThresholdPreference, R.string.pref_engine_hot_threshold_summary);
        EditTextPreference iceWarningMaxThresholdPreference = (EditTextPreference) findPreference("ice_warning_max_threshold");
        iceWarningMaxThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(-50, 50)});
        applyDecimalListener(iceWarningMaxThresholdPreference, R.string.pref_ice_warning_max_threshold_summary);
        EditTextPreference iceWarningMinThresholdPreference = (EditTextPreference) findPreference("ice_warning_min_threshold");
        iceWarningMinThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(-50, 50)});
        applyDecimalListener(iceWarningMinThresholdPreference, R.string.pref_ice_warning_min_threshold_summary);
    }

    /**
     * PreferenceActivity asks this before it creates a fragment from a class name; only these six
     * nested fragments are accepted, so any new fragment must be added here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return ServicePreferenceFragment.class.getName().equals(fragmentName)
                || AdapterPreferenceFragment.class.getName().equals(fragmentName)
                || BCPreferenceFragment.class.getName().equals(fragmentName)
                || InterfacePreferenceFragment.class.getName().equals(fragmentName)
                || IntegrationPreferenceFragment.class.getName().equals(fragmentName)
                || PopupMessagesPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Loads headers only when the single list is not used, so the two layouts never show at the
     * same time.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        if (!isPhoneLayout(this)) {
            // Same test as the adapter section and onPause: a device present and a non-empty codec
            // setting list picks the headers that include adapter settings.
            if (AdapterController.getInstance().getDevice() != null && !SettingsCodecFactory.getInstance().getSettingNames().isEmpty())
                loadHeadersFromResource(R.xml.pref_headers_with_adapter_settings, target);
            else
                loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * isPhoneLayout is the negation of isLargeScreen, so this is true exactly on large and
     * extra-large screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this) && !isPhoneLayout(this);
    }

    /**
     * Service section for the header layout; unlike addPreferences, the build-time adapter-type
     * call uses "none" as the default when nothing is stored.
     */
    public static class ServicePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_service);
            applyDefaultListener(findPreference("license_username"));
            Preference deviceType = findPreference("adapter_type");
            Preference initDelay = findPreference("adapter_init_delay");
            applyDecimalListener(initDelay, R.string.pref_adapter_init_delay_summary);
            DeviceTypeChangeListener listener = new DeviceTypeChangeListener(initDelay);
            deviceType.setOnPreferenceChangeListener(listener);
            // With no stored adapter type, the listener gets "none", which is not "1", so the
            // init-delay starts out disabled and the type list shows no summary.
            listener.onPreferenceChange(deviceType, PreferenceManager.getDefaultSharedPreferences(deviceType.getContext()).getString(deviceType.getKey(), "none"));
            ((EditTextPreference) initDelay).getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 30)});
            applyDefaultListener(findPreference("display_type"));
            applyDefaultListener(findPreference("ehu_type"));
        }

    }

    /**
     * Adapter section for the header layout, built from DeviceState values and the codec's setting
     * list.
     */
    public static class AdapterPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // When no device is present or the codec lists no settings, no preferences are added
            // and the fragment shows an empty screen.
            if (AdapterController.getInstance().getDevice() != null) {
                List<String> settingsParametersList = SettingsCodecFactory.getInstance().getSettingNames();
                // The setting list is read once here; entries whose names are missing from it are
                // removed one by one below.
                if (!settingsParametersList.isEmpty()) {
                    addPreferencesFromResource(R.xml.pref_adapter);

                    EditTextPreference adapterSleepDelayPreference = (EditTextPreference) findPreference("adapter_sleep_delay");
                    if (settingsParametersList.contains("adapter_sleep_delay")) {
                        adapterSleepDelayPreference.setText(String.valueOf(DeviceState.getInstance().getAdapterSleepDelay()));
                        // The sleep-delay field gets an InputRangeFilter with bounds 0 and 60.
                        adapterSleepDelayPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
                        DecimalPreferenceChangeListener listener = new AdapterSleepDelayChangeListener(R.string.pref_adapter_sleep_delay_summary);
                        adapterSleepDelayPreference.setOnPreferenceChangeListener(listener);
                        listener.updateSummary(adapterSleepDelayPreference, DeviceState.getInstance().getAdapterSleepDelay());
                    } else
                        getPreferenceScreen().removePreference(adapterSleepDelayPreference);

                    ListPreference powerOnEventPreference = (ListPreference) findPreference("power_on_event");
                    if (settingsParametersList.contains("power_on_event")) {
                        powerOnEventPreference.setValueIndex(DeviceState.getInstance().getPowerOnEvent());
                        DefaultPreferenceChangeListener listener = new PowerOnEventChangeListener();
                        powerOnEventPreference.setOnPreferenceChangeListener(listener);
                        listener.updateSummary(powerOnEventPreference, DeviceState.getInstance().getPowerOnEvent());
                    } else
                        getPreferenceScreen().removePreference(powerOnEventPreference);

                    EditTextPreference powerOnDelayPreference = (EditTextPreference) findPreference("power_on_delay");
                    if (settingsParametersList.contains("power_on_delay")) {
                        powerOnDelayPreference.setText(String.valueOf(DeviceState.getInstance().getPowerOnDelay()));
                        powerOnDelayPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
                        DecimalPreferenceChangeListener listener = new PowerOnDelayChangeListener(R.string.pref_adapter_power_on_delay_summary);
                        powerOnDelayPreference.setOnPreferenceChangeListener(listener);
                        listener.updateSummary(powerOnDelayPreference, DeviceState.getInstance().getPowerOnDelay());
                    } else
                        getPreferenceScreen().removePreference(powerOnDelayPreference);

                    ListPreference powerOffEventPreference = (ListPreference) findPreference("power_off_event");
                    if (settingsParametersList.contains("power_off_event")) {
                        powerOffEventPreference.setValueIndex(DeviceState.getInstance().getPowerOffEvent());
                        DefaultPreferenceChangeListener listener = new PowerOffEventChangeListener();
                        powerOffEventPreference.setOnPreferenceChangeListener(listener);
                        listener.updateSummary(powerOffEventPreference, DeviceState.getInstance().getPowerOffEvent());
                    } else
                        getPreferenceScreen().removePreference(powerOffEventPreference);

                    EditTextPreference powerOffDelayPreference = (EditTextPreference) findPreference("power_off_delay");
                    if (settingsParametersList.contains("power_off_delay")) {
                        powerOffDelayPreference.setText(String.valueOf(DeviceState.getInstance().getPowerOffDelay()));
                        powerOffDelayPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
                        DecimalPreferenceChangeListener listener = new PowerOffDelayChangeListener(R.string.pref_adapter_power_off_delay_summary);
                        powerOffDelayPreference.setOnPreferenceChangeListener(listener);
                        listener.updateSummary(powerOffDelayPreference, DeviceState.getInstance().getPowerOffDelay());
                    } else
                        getPreferenceScreen().removePreference(powerOffDelayPreference);
                }
            }
        }
    }

    /**
     * Trip computer section for the header layout, wired the same way as in addPreferences.
     */
    public static class BCPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_bc);
            applyDefaultListener(findPreference("engine_downtime"));
        }
    }

    /**
     * Interface section for the header layout: language, GUI mode and status bar position.
     */
    public static class InterfacePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_interface);
            Preference appLanguage = findPreference("app_language");
            // The cast requires the fragment to be hosted by SettingsActivity, since the language
            // listener must call recreate on it.
            AppLanguageChangeListener listener = new AppLanguageChangeListener((SettingsActivity) getActivity());
            appLanguage.setOnPreferenceChangeListener(listener);
            listener.updateSummary(appLanguage, PreferenceManager.getDefaultSharedPreferences(appLanguage.getContext()).getString(appLanguage.getKey(), "en"));
            applyDefaultListener(findPreference("gui_mode"));
            applyDefaultListener(findPreference("status_bar_position"));
        }
    }

    /**
     * Integration section for the header layout; the bounds and defaults match the single-list
     * build.
     */
    public static class IntegrationPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_integration);
            EditTextPreference nightBrightnessMinLevelPref = (EditTextPreference) findPreference("night_brightness_min_level");
            nightBrightnessMinLevelPref.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 100)});
            applyDecimalListener(nightBrightnessMinLevelPref, R.string.pref_night_brightness_min_level_summary);
            EditTextPreference dayBrightnessLevelPref = (EditTextPreference) findPreference("day_brightness_level");
            dayBrightnessLevelPref.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 100)});
            applyDecimalListener(dayBrightnessLevelPref, R.string.pref_day_brightness_level_summary);
            Preference launchAppOnReverseGear = findPreference("launch_app_on_reverse_gear");
            Preference launchAppOnReverseGearOnDelayPreference = findPreference("launch_app_on_reverse_gear_on_delay");
            applyDecimalListener(launchAppOnReverseGearOnDelayPreference, R.string.pref_launch_app_on_reverse_gear_on_delay_summary);
            Preference launchAppOnReverseGearOffDelayPreference = findPreference("launch_app_on_reverse_gear_off_delay");
            applyDecimalListener(launchAppOnReverseGearOffDelayPreference, R.string.pref_launch_app_on_reverse_gear_off_delay_summary);
            Preference launchAppOnReverseGearOffDoubleClickPreference = findPreference("launch_app_on_reverse_gear_off_double_click");
            LaunchAppOnReverseGearChangeListener listener =
                    new LaunchAppOnReverseGearChangeListener(launchAppOnReverseGearOnDelayPreference, launchAppOnReverseGearOffDelayPreference, launchAppOnReverseGearOffDoubleClickPreference);
            launchAppOnReverseGear.setOnPreferenceChangeListener(listener);
            // Sets the dependents' enabled state from the stored choice, default "none", after
            // their own listeners are attached.
            listener.onPreferenceChange(launchAppOnReverseGear, PreferenceManager.getDefaultSharedPreferences(launchAppOnReverseGear.getContext()).getString(launchAppOnReverseGear.getKey(), "none"));
            ((EditTextPreference) launchAppOnReverseGearOnDelayPreference).getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 10)});
            ((EditTextPreference) launchAppOnReverseGearOffDelayPreference).getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 60)});
            applyDefaultListener(findPreference("audio_player_control_mode"));
            Preference dumpLogs = findPreference("dump_logs");
            dumpLogs.setOnPreferenceChangeListener(new DumpLogsPreferenceChangeListener());
        }
    }

    /**
     * Popup messages section for the header layout, with the same filters and summary formats as
     * addPreferences.
     */
    public static class PopupMessagesPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_popup_messages);
            EditTextPreference lowFuelThresholdPreference = (EditTextPreference) findPreference("low_fuel_threshold");
            lowFuelThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(1, 60)});
            applyDecimalListener(lowFuelThresholdPreference, R.string.pref_low_fuel_threshold_summary);
            EditTextPreference criticalFuelThresholdPreference = (EditTextPreference) findPreference("critical_fuel_threshold");
            criticalFuelThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(1, 60)});
            applyDecimalListener(criticalFuelThresholdPreference, R.string.pref_critical_fuel_threshold_summary);
            EditTextPreference lowRangeThresholdPreference = (EditTextPreference) findPreference("low_range_threshold");
            lowRangeThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(10, 1000)});
            applyDecimalListener(lowRangeThresholdPreference, R.string.pref_low_range_threshold_summary);
            EditTextPreference criticalRangeThresholdPreference = (EditTextPreference) findPreference("critical_range_threshold");
            criticalRangeThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(10, 1000)});
            applyDecimalListener(criticalRangeThresholdPreference, R.string.pref_critical_range_threshold_summary);
            EditTextPreference engineColdThresholdPreference = (EditTextPreference) findPreference("engine_cold_threshold");
            engineColdThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(-50, 100)});
            applyDecimalListener(engineColdThresholdPreference, R.string.pref_engine_cold_threshold_summary);
            EditTextPreference engineHotThresholdPreference = (EditTextPreference) findPreference("engine_hot_threshold");
            engineHotThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(0, 150)});
            applyDecimalListener(engineHotThresholdPreference, R.string.pref_engine_hot_threshold_summary);
            EditTextPreference iceWarningMaxThresholdPreference = (EditTextPreference) findPreference("ice_warning_max_threshold");
            iceWarningMaxThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(-50, 50)});
            applyDecimalListener(iceWarningMaxThresholdPreference, R.string.pref_ice_warning_max_threshold_summary);
            EditTextPreference iceWarningMinThresholdPreference = (EditTextPreference) findPreference("ice_warning_min_threshold");
            iceWarningMinThresholdPreference.getEditText().setFilters(new InputFilter[]{new InputRangeFilter(-50, 50)});
            applyDecimalListener(iceWarningMinThresholdPreference, R.string.pref_ice_warning_min_threshold_summary);
        }
    }

    /**
     * Compares the size part of the screen layout with LARGE; many other parts of the app's layout
     * depend on this single test.
     */
    private static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; NORMAL (2) is below LARGE (3) and gives false, while
        // XLARGE (4) gives true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The single-list build and the header build are chosen by this, so they never both apply.
     */
    private static boolean isPhoneLayout(Context context) {
        return !isLargeScreen(context);
    }

    /**
     * Pausing, including when leaving the screen, is when edited adapter settings are sent to the
     * device in one write.
     */
    @Override
    protected void onPause() {
        // Sends only when an adapter setting changed and the device and its codec settings are
        // still there; otherwise the edits stay in DeviceState unsent.
        if (adapterSettingsChanged && AdapterController.getInstance().getDevice() != null && !SettingsCodecFactory.getInstance().getSettingNames().isEmpty()) {
            try {
                // writeSettings returns true or false for the write's result, and each result
                // posts a toast event carrying the matching string id.
                if (CommandSender.writeSettings()) {
                    Event toastEvent = new NotifyEvent("com.fentevik.intent.service.SHOW_TOAST");
                    toastEvent.setIntValue(R.string.adapter_settings_write_successful);
                    EventBus.getInstance().post(toastEvent);
                } else {
                    Event toastEvent = new NotifyEvent("com.fentevik.intent.service.SHOW_TOAST");
                    toastEvent.setIntValue(R.string.adapter_settings_write_failed);
                    EventBus.getInstance().post(toastEvent);
                }
            }
            catch (InterruptedException ignored) {
                // An interrupted write is reported with the same failure message as a write that
                // returned false.
                Event toastEvent = new NotifyEvent("com.fentevik.intent.service.SHOW_TOAST");
                toastEvent.setIntValue(R.string.adapter_settings_write_failed);
                EventBus.getInstance().post(toastEvent);
            }
        }
        // Cleared after every pause, so a failed write is sent again only if another adapter
        // setting is edited.
        adapterSettingsChanged = false;
		super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the log-dump request; other request codes are passed to the superclass
        // alone.
        if (requestCode == WRITE_LOGS_PERMISSION_REQUEST) {
            // Granted, the service starts the dump and dump_logs stays on; refused, the service
            // finds no permission and turns it off.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // An empty result array, as when the request is cancelled, counts as refused and posts
            // the preference event.
            EventBus.getInstance().post(granted ? new NotifyEvent("com.fentevik.intent.service.WRITE_LOGS_PERMISSION_GRANTED")
                    : new PreferenceEvent(PreferenceManager.getDefaultSharedPreferences(this), "dump_logs"));
        }
    }

    /**
     * Adds the toolbar and then the single-list preferences, since both need the activity's views
     * already created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Insert the toolbar at the top of the layout that holds the preference list
        final LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        final Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(toolbar, 0);
        // The toolbar's navigation button closes the screen, which pauses it and can send adapter
        // settings.
        toolbar.setNavigationOnClickListener(view -> finish());
        // Runs after the toolbar is added; on large screens it returns at once and the headers
        // supply the content.
        addPreferences();
    }

}
