/*
 * Drives a running CANService, using the dump device from AppHarness, through its notification
 * actions and system broadcasts: reconnect, shutdown, screen off and on, USB detach and media
 * mounted. Each reopening of the adapter asks for the licence again, so the tests pass it with
 * startBehindLicenceAgain before going on. Recovery waits rely on moving the main looper's clock,
 * so that the service's delayed retries come due. tearDown stops any started service through
 * AppHarness.stop and resets the static logging switch.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.droidoncar.core.R;
import com.fentevik.carservice.util.logging.LogConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CANServiceActionsTest {

    /**
     * Stays null if a test fails before starting the service; tearDown then has nothing to stop.
     */
    private ServiceController<CANService> service;

    @After
    public void tearDown() {
        if (service != null) {
            AppHarness.stop(service);
        }
        LogConfig.setEnabled(false);
    }

    /** Fires a notification action as the system does: its PendingIntent starts the service with its extra. */
    private void fire(Notification.Action action, int startId) throws Exception {
        // Sending the PendingIntent only records a service start; the recorded intent is then
        // delivered to the same service instance, as Android would.
        action.actionIntent.send();
        Intent intent = shadowOf(AppHarness.app()).getNextStartedService();
        // Each delivery uses a new start id (2, 3, 4 in the tests) like successive real starts.
        service.withIntent(intent).startCommand(0, startId);
        AppHarness.idle();
    }

    @Test
    public void notificationActionsReconnectAndShutDownAndASecondStartIsIgnored() throws Exception {
        service = AppHarness.startWorking("1000 LS 445 2 00 5A");
        // Taken once, so both actions below come from the notification the service posted when it
        // started.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        // A second start would start DeviceManagerThread again, which throws.
        service.withIntent(new Intent(AppHarness.app(), CANService.class)).startCommand(0, 2);

        // Reconnect: the controller closes and reopens the adapter, which asks for the licence again.
        fire(notification.actions[0], 3);
        // A reconnect reopens the adapter, so the licence step and the service-started toast are
        // waited for again.
        AppHarness.startBehindLicenceAgain();

        // Shut down with the GUI up: the GUI is told to stop, then the service stops and removes its notification.
        ActivityController<MainActivity> gui = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets MainActivity finish setting up before the shutdown action arrives.
        AppHarness.idle();
        fire(notification.actions[1], 4);
        // The GUI finishing shows it received the stop before the service stopped.
        AppHarness.waitFor(() -> gui.get().isFinishing(), 3000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Null means neither notification id 1 nor a foreground notification remains.
        assertNull(AppHarness.notificationText(service.get()));
    }

    @Test
    public void screenOffThenOnReopensTheAdapterAndRetriesWhenThatFails() throws Exception {
        service = AppHarness.startWorking("1000 LS 445 2 00 5A");
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Handles screen-off before screen-on, so the two broadcasts are not both pending in the
        // same pass.
        AppHarness.idle();
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHarness.startBehindLicenceAgain();

        // Screen off and on with the adapter gone: the reopening fails, and is tried again after its delay.
        File dump = new File(Environment.getExternalStorageDirectory(), "DroidOnCarDumps/dump.log");
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHarness.idle();
        // Removing the dump after screen-off makes the next reopening fail, as with an adapter
        // that is gone.
        assertTrue(dump.delete());
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        String disconnected = AppHarness.app().getString(R.string.status_usbdevice_disconnected);
        // The disconnected status shows that the reopening failed and the service is waiting to
        // retry.
        AppHarness.waitFor(() -> disconnected.equals(AppHarness.notificationText(service.get())), 3000);
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        // The dump is back in place; moving the clock 5000 ms lets the delayed retry run and
        // succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        AppHarness.startBehindLicenceAgain();
    }

    @Test
    public void usbDetachOfTheAdapterShowsDisconnectedAndReconnectsAfterItsDelay() throws Exception {
        // The USB receiver is registered for a USB adapter; the adapter type then changes to the dump device,
        // which the controller reads at its next connect.
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        // Type "1" during create registers the USB receiver; type "3" is set before startCommand,
        // so the connection itself uses the dump device.
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("adapter_type", "1").commit();
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(CANService.class, new Intent(AppHarness.app(), CANService.class)).create();
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("adapter_type", "3").commit();
        service.startCommand(0, 1);
        AppHarness.startBehindLicenceAgain();

        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The detached device carries vendor 0x0483 and product 0x5740; the service reacts to this
        // broadcast by showing disconnected.
        detached.putExtra(UsbManager.EXTRA_DEVICE, new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0,
                "STM", "CDC", "1.00", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default()));
        AppHarness.app().sendBroadcast(detached);
        String disconnected = AppHarness.app().getString(R.string.status_usbdevice_disconnected);
        AppHarness.waitFor(() -> disconnected.equals(AppHarness.notificationText(service.get())), 3000);

        // Moving the clock 5000 ms brings the delayed reconnect due; it then asks for the licence
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        AppHarness.startBehindLicenceAgain();
        assertEquals(AppHarness.app().getString(R.string.status_usbdevice_connected), AppHarness.notificationText(service.get()));
    }

    @Test
    public void mediaMountedStartsTheLogDump() throws Exception {
        // Unmounted when the service starts, so no log dump file exists until the mount broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putBoolean("dump_logs", true).commit();
        service = AppHarness.startService();
        File dumps = new File(Environment.getExternalStorageDirectory(), "DroidOnCar");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // list() is null while the directory does not exist; the wait ends once a file appears.
        AppHarness.waitFor(() -> dumps.list() != null && dumps.list().length > 0, 3000);
        File dump = dumps.listFiles()[0];
        assertTrue(dump.getName().startsWith("dump_"));
        // The file's header line shows the dump was written, not just created.
        assertTrue(new String(Files.readAllBytes(dump.toPath()), "UTF-8").contains("Dump log file creation time"));
    }
}
