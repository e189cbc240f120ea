package com.fentevik.carservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.event.ButtonEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the tests that run the app as a whole: a dump file for the dump test device
 * (adapter type "3"), CANService started as Android starts it, and the loopers stepped until the
 * app shows what a test waits for.
 */
public final class AppHarness {

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the dump file that DumpTestDevice replays. */
    public static void writeDump(String... lines) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DroidOnCarDumps");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileWriter writer = new FileWriter(new File(dir, "dump.log"))) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    /** Chooses the dump test device (adapter type "3") and grants the overlay permission, as a user would. */
    public static void useDumpDevice() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("adapter_type", "3").commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts CANService with the dump device and the overlay permission granted. */
    public static ServiceController<CANService> startService() {
        // The controller of a service stopped before shuts down on its own thread; a new service
        // started before that is done would lose the controller to its late unregistering.
        waitFor(() -> !EventBus.getInstance().isRegistered(AdapterController.getInstance()), 20000);
        started.clear();
        useDumpDevice();
        return Robolectric.buildService(CANService.class, new Intent(app(), CANService.class)).create().startCommand(0, 1);
    }

    /**
     * Waits until the controller asks for the licence (it opens the activation screen), then posts
     * DEVMANAGER_START as the user would after activating, and waits for the "service started" toast.
     */
    public static void startBehindLicence() {
        waitFor(() -> startedActivity(ActivateActivity.class) != null, 20000);
        EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_START"));
        waitFor(() -> ShadowToast.showedToast(app().getString(com.droidoncar.core.R.string.service_started)), 20000);
    }

    /** After the adapter was reopened: the controller asks for the licence again; passes it as above. */
    public static void startBehindLicenceAgain() {
        started.clear();
        ShadowToast.reset();
        startBehindLicence();
    }

    /** Starts the service and runs the handshake to WORKING. */
    public static ServiceController<CANService> startWorking(String... dumpLines) throws IOException {
        writeDump(dumpLines);
        ServiceController<CANService> controller = startService();
        startBehindLicence();
        return controller;
    }

    /** Starts the activity that the manifest declares as the launcher, as the home screen would. */
    public static ActivityController<? extends Activity> launchApp() throws ClassNotFoundException {
        started.clear();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Creates the service whose start an app component asked for, as Android would. */
    public static ServiceController<CANService> createStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue(intent != null && CANService.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(CANService.class, intent).create().startCommand(0, 1);
    }

    public static void stop(ServiceController<CANService> controller) {
        // onDestroy gives the controller's thread 500 ms to take DEVMANAGER_SHUTDOWN before it quits
        // that thread; a busy thread misses it and leaves the singletons bound to a dead thread.
        EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_SHUTDOWN"));
        waitFor(() -> !EventBus.getInstance().isRegistered(AdapterController.getInstance()), 20000);
        controller.destroy();
        idle();
    }

    /** Runs the main looper and waits for the other threads until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in " + timeoutMillis + " ms", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Runs the main looper, moving the clock on by 10 ms so that delayed steps on any looper come due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The latest started activity intent for the class, among those started so far. */
    public static Intent startedActivity(Class<?> activity) {
        Intent found = null;
        for (Intent intent = shadowOf(app()).getNextStartedActivity(); intent != null;
                intent = shadowOf(app()).getNextStartedActivity()) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    private static final List<Intent> started = new ArrayList<>();

    /** The text of the service's status notification: the latest posted, else the foreground one. */
    public static String notificationText(CANService service) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        if (notification == null) {
            notification = shadowOf(service).getLastForegroundNotification();
        }
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
