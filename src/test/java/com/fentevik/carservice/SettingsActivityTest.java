/*
 * Robolectric tests drive the settings screen through its preference change listeners and check
 * what each edit reaches elsewhere: adapter settings written to and read back from a service
 * replaying a dump, the UI mode in CarStateManager, range filtering in number fields, the storage
 * permission flow for dump logs and the language used by StringTranslator. A test that needs the
 * service starts it through AppHarness and keeps it in the service field. open() keeps the live
 * activity controller in screen, so tearDown can close the screen, then stop the service and
 * switch logging off. change() copies the framework's order: listener first, stored value after,
 * then an idle of the main thread.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.EditText;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.StringTranslator;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.util.logging.LogConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The second line keeps the dump device playing (answering settings) for the whole test. */
    private static final String[] DUMP = {"1000 LS 445 2 00 5A", "900000 LS 445 2 00 5A"};

    /**
     * Set only by tests that need the service; it stays null otherwise, so tearDown stops only a
     * service that was started.
     */
    private ServiceController<CANService> service;
    private ActivityController<SettingsActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            AppHarness.stop(service);
        }
        // Logging is switched off after the service has stopped, so the next test starts with it
        // disabled.
        LogConfig.setEnabled(false);
    }

    private SettingsActivity open() {
        // Only one screen is live at a time: the current one is closed before a new one is built,
        // so a test that reopens the screen gets preferences bound afresh to the stored values.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // setup() takes the activity through its whole start-up, to resumed and visible.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        return screen.get();
    }

    /**
     * An edit as the screen makes it: the change listener, and the value stored by the preference
     * once the listener returned true; the threads that took the event run in between, the main
     * thread after it.
     */
    private static void change(Preference pref, Object value) throws InterruptedException {
        // The listener must accept the value; a false return fails the test here, before anything
        // is stored.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
        Thread.sleep(200);
        // The value's type must match the preference kind: a String for list and text preferences,
        // a Boolean for the rest, which are cast to TwoStatePreference, so a mismatch throws
        // ClassCastException.
        if (pref instanceof ListPreference) {
            ((ListPreference) pref).setValue((String) value);
        } else if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText((String) value);
        } else {
            ((TwoStatePreference) pref).setChecked((Boolean) value);
        }
        // Idling last lets main-thread work posted by the listener or by the store run before the
        // caller asserts.
        AppHarness.idle();
    }

    /**
     * onBuildHeaders fills the list it is given; the count depends on device state, as the first
     * test shows: 5 headers with no working service, 6 once the adapter settings have been read.
     */
    private static List<PreferenceActivity.Header> headers(SettingsActivity activity) {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        return headers;
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void headersOpenTheirSectionsAndShowTheAdapterOnlyOnceItsSettingsWereRead() throws Exception {
        // With no service, every header must still open its section; index 1 is then the section
        // holding engine_downtime, whose summary reads 00:30.
        List<PreferenceActivity.Header> headers = headers(open());
        assertEquals(5, headers.size());
        for (PreferenceActivity.Header header : headers) {
            fragment(header);
        }
        assertEquals("00:30", ((PreferenceFragment) fragment(headers.get(1))).findPreference("engine_downtime").getSummary());

        // Once the service replays the dump, the adapter section is inserted at index 1, moving
        // the others down one, and its sleep delay summary shows 0 as read from the device.
        service = AppHarness.startWorking(DUMP);
        headers = headers(open());
        assertEquals(6, headers.size());
        assertEquals(SettingsActivity.AdapterPreferenceFragment.class.getName(), headers.get(1).fragment);
        PreferenceFragment adapter = (PreferenceFragment) fragment(headers.get(1));
        assertEquals(AppHarness.app().getString(R.string.pref_adapter_sleep_delay_summary, "0"),
                adapter.findPreference("adapter_sleep_delay").getSummary());
    }

    /**
     * The header is switched to, the looper idled and pending transactions run so its fragment is
     * attached; it is then found by class name, and an AssertionError means some other fragment,
     * or none, is showing.
     */
    private Fragment fragment(PreferenceActivity.Header header) {
        screen.get().switchToHeader(header);
        AppHarness.idle();
        screen.get().getFragmentManager().executePendingTransactions();
        for (Fragment f : screen.get().getFragmentManager().getFragments()) {
            if (f.getClass().getName().equals(header.fragment)) {
                return f;
            }
        }
        throw new AssertionError(header.fragment + " not shown");
    }

    @Test
    public void adapterSettingWrittenReadsBackThroughTheDumpDevice() throws Exception {
        service = AppHarness.startWorking(DUMP);
        SettingsActivity activity = open();
        change(activity.findPreference("adapter_sleep_delay"), "25");
        change(activity.findPreference("power_on_event"), "2");
        change(activity.findPreference("power_off_event"), "1");
        // The success toast is awaited only after the screen is paused, with a 10 s limit, by
        // which point the three edits are expected to have been sent.
        screen.pause();
        AppHarness.waitFor(() -> ShadowToast.showedToast(AppHarness.app().getString(R.string.adapter_settings_write_successful)), 10000);

        // Zeroing the cached values before readSettings makes the reopened screen's summaries
        // prove the values came back from the device, not from the local edits.
        DeviceState.getInstance().setAdapterSleepDelay(0);
        DeviceState.getInstance().setPowerOnEvent((byte) 0);
        DeviceState.getInstance().setPowerOffEvent((byte) 0);
        assertTrue(CommandSender.readSettings());
        activity = open();
        assertEquals(AppHarness.app().getString(R.string.pref_adapter_sleep_delay_summary, "25"),
                activity.findPreference("adapter_sleep_delay").getSummary());
        // The list values written above, 2 and 1, come back as these entry labels.
        assertEquals("Door unlocked", activity.findPreference("power_on_event").getSummary());
        assertEquals("Key removed", activity.findPreference("power_off_event").getSummary());
    }

    @Test
    public void numberFieldsRefuseOutOfRangeInput() {
        // The field filters each edit: "61" is refused whole and leaves the field empty, and
        // appending 0 to 45 would give 450, which is refused, so 45 stays.
        EditText field = ((EditTextPreference) open().findPreference("low_fuel_threshold")).getEditText();
        field.setText("61");
        assertEquals("", field.getText().toString());
        field.setText("45");
        field.append("0");
        assertEquals("45", field.getText().toString());
        // The number checked is the text after the edit: a replaced text, an insertion before the digits
        field.setText("30");
        assertEquals("30", field.getText().toString());
        // Inserting 7 before 5 would give 75, which is refused, so 5 stays.
        field.setText("5");
        field.getText().insert(0, "7");
        assertEquals("5", field.getText().toString());
    }

    @Test
    public void guiModeChangeReachesCarStateManager() throws Exception {
        service = AppHarness.startWorking(DUMP);
        // The real UI mode starts at 0, and the list value "3" ends up as real mode 1, so the
        // setting is mapped, not copied; the wait allows 10 s because the change passes through
        // the service.
        assertEquals(0, CarStateManager.getInstance().getRealUiMode());
        change(open().findPreference("gui_mode"), "3");
        AppHarness.waitFor(() -> CarStateManager.getInstance().getRealUiMode() == 1, 10000);
    }

    @Test
    public void dumpLogsOnAsksForTheStoragePermissionAndWritesTheHeaderFileOnceGranted() throws Exception {
        // Storage must read as mounted for the dump directory to be created under external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        service = AppHarness.startService();
        SettingsActivity activity = open();
        Preference dumpLogs = activity.findPreference("dump_logs");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        File dir = new File(Environment.getExternalStorageDirectory(), "DroidOnCar");

        // Refused: stays off
        change(dumpLogs, true);
        // Turning dump_logs on makes the screen request WRITE_EXTERNAL_STORAGE; the test stands in
        // for the system by calling onRequestPermissionsResult with the request's code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(storage[0], request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Reading with default true means only a stored false passes, so the refusal must actively
        // turn the preference off.
        AppHarness.waitFor(() -> !dumpLogs.getSharedPreferences().getBoolean("dump_logs", true), 10000);
        assertFalse(dir.exists());

        // Granted, on the screen opened again: stays on and the dump starts
        activity = open();
        change(activity.findPreference("dump_logs"), true);
        request = shadowOf(activity).getLastRequestedPermission();
        // The permission is also granted on the application, so any later permission check by the
        // app agrees with the GRANTED result.
        shadowOf(AppHarness.app()).grantPermissions(storage);
        activity.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // dir.list() is null until the directory exists; the wait ends when exactly one file is in
        // it.
        AppHarness.waitFor(() -> dir.list() != null && dir.list().length == 1, 10000);
        // dumpLogs belongs to the first screen but reads the same shared preferences the second
        // screen wrote.
        assertTrue(dumpLogs.getSharedPreferences().getBoolean("dump_logs", false));
        String header = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
        // The file's text is the assertion message, so a failure shows what was written.
        assertTrue(header, header.startsWith("=====") && header.contains("HEADER"));
    }

    @Test
    public void languageChangeMakesStringTranslatorUseTheAppsStrings() throws Exception {
        // Before the change translate returns its input unchanged; the second idle runs work
        // posted during the idle inside change().
        assertEquals("Read CD", StringTranslator.translate("Read CD"));
        change(open().findPreference("app_language"), "de");
        AppHarness.idle();
        assertEquals("CD lesen", StringTranslator.translate("Read CD"));
    }
}
