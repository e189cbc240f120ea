package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.util.CanBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Dump lines replayed by the dump device through the app's whole path, up to what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DumpReplayTest {

    /**
     * The bound given to every waitFor poll in this class.
     */
    private static final long TIMEOUT = 15000;
    /**
     * Set by startPaused and by a few tests; left null when a test stopped the service itself, so
     * tearDown does not stop it twice.
     */
    private ServiceController<CANService> service;
    private ActivityController<MainActivity> mainScreen;
    private UserAccessibilityService accessibility;

    /**
     * Closes in order: the main screen through pause, stop and destroy, then the accessibility
     * service, then the service; each step runs only if the test set that field.
     */
    @After
    public void tearDown() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
        if (accessibility != null) {
            accessibility.onUnbind(new Intent());
        }
        if (service != null) {
            AppHarness.stop(service);
        }
    }

    @Test
    public void headUnitTextInUsdtFramesShowsEhuOverlay() throws Exception {
        // commit() writes synchronously, so the head unit type is in place before the service
        // starts.
        prefs().putString("ehu_type", "cd30").commit();
        startPaused("1000 MS 6C1 16 C0 00 0D 00 10 05 00 52 00 61 00 64 00 69 00 6F");
        play();
        // Both the overlay text and the EHU_TEXT_MAIN broadcast must be there, because the
        // assertion below reads the broadcast's text extra.
        AppHarness.waitFor(() -> overlayTexts().contains("Radio")
                && broadcast("com.fentevik.intent.canmessage.EHU_TEXT_MAIN") != null, TIMEOUT);
        assertEquals("Radio", broadcast("com.fentevik.intent.canmessage.EHU_TEXT_MAIN").getStringExtra("text"));
    }

    @Test
    public void climateTemperatureDirectionFanAndResidualShowClimateOverlays() throws Exception {
        // The climate fields, then block 14: residual heat
        startPaused("1000 MS 6C8 20 C0 00 11 00 A3 02 00 32 00 31 A4 02 00 55 00 70 A5 01 00 33", "1000 MS 6C8 4 14 00 01 00");
        play();
        // containsAll ignores order, so the four texts may come from any overlays in any order.
        AppHarness.waitFor(() -> overlayTexts().containsAll(List.of("21", "Up", "3",
                AppHarness.app().getString(R.string.residual_climate_text))), TIMEOUT);
    }

    @Test
    public void ledsBrightnessSetsSystemBrightnessThroughDummyActivity() throws Exception {
        startPaused("1000 MS 450 4 00 00 00 64");
        play();
        // With no main screen up, the brightness goes through a started DummyBrightnessActivity.
        AppHarness.waitFor(() -> AppHarness.startedActivity(DummyBrightnessActivity.class) != null, TIMEOUT);
        // The frame's last byte 0x64 is 100, so the extra is 100/255 (about 0.392) while the
        // system setting gets the raw 100.
        assertEquals(100f / 255, AppHarness.startedActivity(DummyBrightnessActivity.class)
                .getFloatExtra("brightness_level", 0), 0.001f);
        assertEquals(100, Settings.System.getInt(AppHarness.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void ledsBrightnessGoesToMainScreenWhileItIsUp() throws Exception {
        startPaused("1000 MS 450 4 00 00 00 C8");
        // The screen is built and the looper idled before play, so it is up when the frame
        // arrives.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        AppHarness.idle();
        play();
        AppHarness.waitFor(() -> main.getWindow().getAttributes().screenBrightness > 0, TIMEOUT);
        // 0xC8 is 200, so the window gets 200/255; no DummyBrightnessActivity is started because
        // the screen took the value.
        assertEquals(200f / 255, main.getWindow().getAttributes().screenBrightness, 0.001f);
        assertNull(AppHarness.startedActivity(DummyBrightnessActivity.class));
    }

    /**
     * The cast narrows the controller from launchApp to MainActivity.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void launcherMainScreenTakesLedsBrightnessAndShutDownClosesIt() throws Exception {
        AppHarness.writeDump("1000 MS 450 4 00 00 00 B4");
        // The dump device is chosen before launchApp, so the service the launcher starts connects
        // to it.
        AppHarness.useDumpDevice();
        mainScreen = (ActivityController<MainActivity>) AppHarness.launchApp();
        MainActivity main = mainScreen.get();
        // The service the launcher asked for is created from that start request.
        service = AppHarness.createStartedService();
        pauseBehindLicence();
        play();
        AppHarness.waitFor(() -> main.getWindow().getAttributes().screenBrightness > 0, TIMEOUT);
        // 0xB4 is 180, so the window brightness is 180/255.
        assertEquals(180f / 255, main.getWindow().getAttributes().screenBrightness, 0.001f);
        assertNull(AppHarness.startedActivity(DummyBrightnessActivity.class));

        // The notification's "Shut down" action
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        // The pending intent's service start is only recorded by the shadow, so it is delivered
        // here by hand to the running service with start id 2.
        service.withIntent(shadowOf(AppHarness.app()).getNextStartedService()).startCommand(0, 2);
        AppHarness.waitFor(main::isFinishing, TIMEOUT);
    }

    @Test
    public void engineHotShowsPopupMessageThatOkCloses() throws Exception {
        startPaused("1000 LS 145 4 00 00 00 96");
        play();
        AppHarness.waitFor(() -> overlayTexts().contains(AppHarness.app().getString(R.string.popup_message_engine_hot_title)), TIMEOUT);
        assertTrue(overlayTexts().contains(AppHarness.app().getString(R.string.popup_message_engine_hot_text, 110)));
        // The root overlay window holding the OK button.
        View popup = overlay(R.id.bPopupMessageOK);
        // The overlay belongs to the controller's thread, where Android delivers its input
        controllerThread().post(() -> popup.findViewById(R.id.bPopupMessageOK).performClick());
        // The popup counts as closed once no overlay contains the button.
        AppHarness.waitFor(() -> overlay(R.id.bPopupMessageOK) == null, TIMEOUT);
    }

    @Test
    public void outsideAndCoolantTemperaturesAreBroadcast() throws Exception {
        startPaused("1000 LS 445 2 00 5A", "1000 LS 145 4 00 00 00 5A");
        play();
        AppHarness.waitFor(() -> broadcast("com.fentevik.intent.canmessage.STREET_TEMP") != null
                && broadcast("com.fentevik.intent.canmessage.COOLANT_TEMP") != null, TIMEOUT);
        // Both values come from frames whose data bytes are 00 5A; the asserted 5.0 and 50 show
        // how each decoding differs.
        assertEquals(5.0, broadcast("com.fentevik.intent.canmessage.STREET_TEMP").getDoubleExtra("value", 0), 0.001);
        assertEquals(50, broadcast("com.fentevik.intent.canmessage.COOLANT_TEMP").getIntExtra("value", 0));
    }

    @Test
    public void steeringWheelClickReachesChosenPlayerAfterTheServiceWasShutDownAndStartedAgain() throws Exception {
        // Poweramp is chosen as the player; launch_gui_on_display_on is off so no main screen is
        // opened on the display change.
        prefs().putString("audio_player_control_mode", "poweramp").putBoolean("launch_gui_on_display_on", false).commit();
        // The display state is known before the restart
        startPaused("1000 MS 2B0 7 46 0C 00 0A 00 00 00");
        play();
        // Exactly one DISPLAY_STATE must be broadcast before the stop, so the first run has set
        // the display state.
        AppHarness.waitFor(() -> broadcasts("com.fentevik.intent.canmessage.DISPLAY_STATE").size() == 1, TIMEOUT);
        AppHarness.stop(service);
        ShadowToast.reset();

        // Started again with the display unchanged; the display goes off again at the end.
        startPaused("1600 MS 201 3 01 6C 00", "1600 MS 201 3 00 6C 02", "2000 MS 2B0 7 46 0C 00 E6 00 00 00");
        play();
        AppHarness.waitFor(() -> broadcast("com.fentevik.intent.canmessage.CAR_BUTTON") != null, TIMEOUT);
        assertEquals(11, broadcast("com.fentevik.intent.canmessage.CAR_BUTTON").getIntExtra("index", -1));
        AppHarness.waitFor(() -> playerCommands().contains(4), TIMEOUT);
        // Broadcasts are not reset between the runs, so 2 means the second run added one
        // DISPLAY_STATE to the first run's one.
        AppHarness.waitFor(() -> broadcasts("com.fentevik.intent.canmessage.DISPLAY_STATE").size() == 2, TIMEOUT);
    }

    @Test
    public void steeringWheelClickBeforeAnyDisplayStateReachesChosenPlayer() throws Exception {
        prefs().putString("audio_player_control_mode", "poweramp").commit();
        // As at the app's first start: a new CarStateManager, which has seen no display state yet
        Field instance = CarStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        startPaused("1600 MS 201 3 01 6C 00", "1600 MS 201 3 00 6C 02");
        play();
        AppHarness.waitFor(() -> playerCommands().contains(4), TIMEOUT);
    }

    @Test
    public void tripTimerOfARunningEngineStopsWithTheService() throws Exception {
        // Key out, ignition on, then engine speed: the engine starts and the trip timer runs
        startPaused("1000 LS 170 1 00", "1000 LS 170 1 44", "1500 MS 4E8 7 00 00 0C 80 14 32 00");
        play();
        AppHarness.waitFor(() -> broadcast("com.fentevik.intent.canmessage.ENGINE_STATUS") != null, TIMEOUT);
        assertTrue(tripTimerRunning());
        AppHarness.stop(service);
        // Cleared so tearDown does not stop the service again.
        service = null;
        // The timer thread ends on its own schedule after the stop, so its end is polled for.
        AppHarness.waitFor(() -> !tripTimerRunning(), TIMEOUT);
    }

    @Test
    public void reverseGearLaunchesChosenAppAfterDelayAndPressesBackOnLeaving() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");
        // The fake camera activity gets a MAIN/LAUNCHER filter so the package manager can resolve
        // a launch for its package.
        shadowOf(AppHarness.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppHarness.app().getPackageManager()).addIntentFilterForActivity(camera, launcher);
        prefs().putString("launch_app_on_reverse_gear", "com.example.camera")
                .putString("launch_app_on_reverse_gear_on_delay", "1").commit();
        // The accessibility service is created and connected so the app can perform the global
        // back action when reverse gear ends.
        accessibility = Robolectric.setupService(UserAccessibilityService.class);
        accessibility.onServiceConnected();
        startPaused("1000 MS 4E8 7 00 00 00 00 00 00 04", "2500 MS 4E8 7 00 00 00 00 00 00 00");
        play();
        AppHarness.waitFor(() -> broadcast("com.fentevik.intent.canmessage.REVERSE_GEAR_STATE") != null, TIMEOUT);
        // Just after the reverse broadcast nothing is launched yet; this call also drains the
        // activities started so far, so the next check sees only later starts.
        assertFalse(launched("com.example.camera"));
        // Advancing the main looper by one second covers the delay of "1" set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.waitFor(() -> launched("com.example.camera"), TIMEOUT);
        AppHarness.waitFor(() -> shadowOf(accessibility).getGlobalActionsPerformed()
                .contains(AccessibilityService.GLOBAL_ACTION_BACK), TIMEOUT);
    }

    @Test
    public void tripComputerCountsFromLsCountersAfterGetCounters() throws Exception {
        // The mileage counter passes 0x8000 (its high byte 0x80 and above is not a sign)
        startPaused("1000 LS 170 1 44", "2000 LS 110 3 00 70 00", "2000 LS 110 3 00 80 00",
                "2000 LS 130 3 00 20 00", "2000 LS 130 3 00 40 00", "3000 LS 170 1 00");
        play();
        // BC_CONSUMPT comes after the counter lines, so waiting for it makes the mileage broadcast
        // present too.
        AppHarness.waitFor(() -> broadcast("com.fentevik.intent.canmessage.BC_CONSUMPT") != null, TIMEOUT);
        assertEquals(64, broadcast("com.fentevik.intent.canmessage.BC_MILEAGE").getLongExtra("value_bc_trip", 0));
        assertEquals(0.25, broadcast("com.fentevik.intent.canmessage.BC_CONSUMPT").getDoubleExtra("value_bc_trip", 0), 0.0001);
        // Two ACC_STATUS broadcasts, one for each LS 170 line (44 and 00).
        AppHarness.waitFor(() -> broadcasts("com.fentevik.intent.canmessage.ACC_STATUS").size() == 2, TIMEOUT);
    }

    @Test
    public void dumpDeviceAnswersSettingsAndCanSendsWhilePlaying() throws Exception {
        // The second line keeps the device playing (it waits for the line's time) while commands go out.
        startPaused("1000 LS 445 2 00 5A", "60000 LS 445 2 00 5A");
        play();
        DeviceState state = DeviceState.getInstance();
        // These values go to the device with writeSettings; three of them are then zeroed locally
        // so that readSettings can only bring them back from the device's answer.
        state.setAdapterSleepDelay(5);
        state.setPowerOffEvent((byte) 1);
        state.setPowerOnDelay(2);
        state.setPowerOnEvent((byte) 1);
        state.setPowerOffDelay(3);
        assertTrue(CommandSender.writeSettings());
        state.setAdapterSleepDelay(0);
        state.setPowerOnDelay(0);
        state.setPowerOffDelay(0);
        assertTrue(CommandSender.readSettings());
        assertEquals(5, state.getAdapterSleepDelay());
        assertEquals(2, state.getPowerOnDelay());
        assertEquals(3, state.getPowerOffDelay());
        // 0 is the result expected when the dump device accepts the frame.
        assertEquals(0, CommandSender.sendCANMessage(CanBus.MS, 0x201, 3, new byte[]{0x01, 0x6C, 0x00}));
    }

    @Test
    public void missingDumpFileShowsToastAndDisconnectedStatus() throws Exception {
        File dump = new File(Environment.getExternalStorageDirectory(), "DroidOnCarDumps/dump.log");
        // Fails only when the file exists and cannot be deleted.
        assertTrue(!dump.exists() || dump.delete());
        service = AppHarness.startService();
        AppHarness.waitFor(() -> ShadowToast.showedToast("Dump file is not accessible for read")
                && DeviceState.getInstance().getStatus() == 1, TIMEOUT);
        assertEquals(AppHarness.app().getString(R.string.status_usbdevice_disconnected), AppHarness.notificationText(service.get()));
    }

    @Test
    public void malformedLinesAreSkippedAndEndOfFileIsReported() throws Exception {
        // The second line is not a frame; the third differs from the first only in its 3 where the
        // first has 2, and that alone makes it skipped.
        startPaused("1000 LS 445 2 00 5A", "1000 garbage", "1000 LS 445 3 00 5A");
        play();
        // The end-of-file count is 3, so skipped lines are counted as processed.
        AppHarness.waitFor(() -> ShadowToast.showedToast("End of dump file reached, number of processed lines: 3"), TIMEOUT);
        assertTrue(ShadowToast.showedToast("Line number 2 was skipped due to invalid format."));
        assertTrue(ShadowToast.showedToast("Line number 3 was skipped due to invalid format."));
    }

    /** Writes the dump and runs the handshake to WORKING while the dump device holds its lines. */
    private void startPaused(String... lines) throws Exception {
        // The dump must be on disk before the service starts, as the device reads it from there.
        AppHarness.writeDump(lines);
        service = AppHarness.startService();
        pauseBehindLicence();
    }

    /** Pauses the dump device before its first line, then passes the licence check. */
    private void pauseBehindLicence() {
        // The started ActivateActivity shows the service has reached the licence check.
        AppHarness.waitFor(() -> AppHarness.startedActivity(ActivateActivity.class) != null, TIMEOUT);
        // "Restart adapter" pauses the dump device, so no line is read before the queues run.
        EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_REBOOT_ADAPTER"));
        // Only after the pause is the licence check passed, so the queues run before any line is
        // read.
        AppHarness.startBehindLicence();
    }

    /** "Restart adapter" again: the dump device resumes from its first line. */
    private void play() {
        EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_REBOOT_ADAPTER"));
        // The resume toast confirms the device restarts from the first line.
        AppHarness.waitFor(() -> ShadowToast.showedToast("Resuming from line 0"), TIMEOUT);
    }

    /**
     * Returns an editor; callers must commit before starting the service.
     */
    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit();
    }

    /** The controller's thread, on whose looper the managers add their overlays. */
    private static Handler controllerThread() {
        // Scans all live threads for the HandlerThread with this name and posts to its looper;
        // fails the test if that thread is not running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread instanceof HandlerThread && "DeviceManagerThread".equals(thread.getName())) {
                return new Handler(((HandlerThread) thread).getLooper());
            }
        }
        throw new AssertionError("DeviceManagerThread is not running");
    }

    /** The overlay windows now shown; the managers add them on the controller's thread. */
    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) AppHarness.app().getSystemService(Context.WINDOW_SERVICE);
        // Another thread may add or remove a window while the shadow's list is read; the read is
        // retried until one completes.
        while (true) {
            try {
                return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
            } catch (ConcurrentModificationException ex) {
                // a window was being added or removed: read again
            }
        }
    }

    /**
     * The first root overlay that contains a view with this id, or null.
     */
    private static View overlay(int childId) {
        for (View view : overlays()) {
            if (view.findViewById(childId) != null) {
                return view;
            }
        }
        return null;
    }

    /** The texts of all TextViews in the overlays now shown. */
    private static List<String> overlayTexts() {
        List<String> texts = new ArrayList<>();
        for (View view : overlays()) {
            collectTexts(view, texts);
        }
        return texts;
    }

    /**
     * Depth first; a TextView, Buttons included, adds its own text and its children are not
     * walked.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the app sent in this test, in sending order.
        for (Intent intent : shadowOf(AppHarness.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The latest broadcast with the action, or null. */
    private static Intent broadcast(String action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Whether the trip computer's timer thread (the app's only java.util.Timer) is alive. */
    private static boolean tripTimerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its thread "Timer-" plus a number, so any such live thread
            // counts.
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) {
                return true;
            }
        }
        return false;
    }

    /** The commands sent to Poweramp, the player chosen by audio_player_control_mode. */
    private static List<Integer> playerCommands() {
        List<Integer> commands = new ArrayList<>();
        // Poweramp commands are sent as service starts; a missing cmd extra is read as 0.
        for (Intent intent : shadowOf(AppHarness.app()).getAllStartedServices()) {
            if ("com.maxmpz.audioplayer.API_COMMAND".equals(intent.getAction())) {
                commands.add(intent.getIntExtra("cmd", 0));
            }
        }
        return commands;
    }

    /** Whether an activity of the package was started since the last call. */
    private static boolean launched(String packageName) {
        boolean found = false;
        // Drains the whole started-activity queue even after a match, so the next call sees only
        // activities started after this one.
        for (Intent intent = shadowOf(AppHarness.app()).getNextStartedActivity(); intent != null;
                intent = shadowOf(AppHarness.app()).getNextStartedActivity()) {
            found |= intent.getComponent() != null && packageName.equals(intent.getComponent().getPackageName());
        }
        return found;
    }
}
