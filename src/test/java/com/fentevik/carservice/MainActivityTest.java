/*
 * Checks MainActivity together with the service: a launcher start that connects to the dump device
 * and leads to the activation screen, a SERVICE_STOP_GUI event that finishes the screen, and a
 * permission request whose dialog's OK opens the settings screen. tearDown destroys the screen,
 * then stops the service.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.NotifyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServiceController<CANService> service;
    /**
     * A wildcard because the first test takes whatever activity launchApp returns, and checks its
     * class.
     */
    private ActivityController<? extends android.app.Activity> main;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (service != null) {
            AppHarness.stop(service);
        }
    }

    @Test
    public void launcherStartsServiceWhichConnectsToTheDumpDeviceAndAsksForActivation() throws Exception {
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        AppHarness.useDumpDevice();
        main = AppHarness.launchApp();
        assertEquals(MainActivity.class, main.get().getClass());

        service = AppHarness.createStartedService();
        // The notification text turns to "connected" once the service has opened the dump device.
        AppHarness.waitFor(() -> AppHarness.app().getString(R.string.status_usbdevice_connected)
                .equals(AppHarness.notificationText(service.get())), 20000);

        AppHarness.waitFor(() -> AppHarness.startedActivity(ActivateActivity.class) != null, 20000);
        // Robolectric only records the start intent, so the activity is built from it to read its
        // views.
        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class,
                AppHarness.startedActivity(ActivateActivity.class)).setup().get();
        // The serial the activation screen shows for the dump device.
        assertEquals("S0000047", ((TextView) activate.findViewById(R.id.tvActivateSerialValue)).getText().toString());
    }

    @Test
    public void serviceStopGuiClosesTheMainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.service.SERVICE_STOP_GUI"));
        // Idling lets the posted event reach the activity before isFinishing is checked.
        AppHarness.idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void permissionRequestShowsItsDialogWhoseOkOpensTheSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = new Intent("EVENT_REQUEST_PERMISSION")
                .putExtra("PERMISSION", Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .putExtra("TITLE", "Overlay")
                .putExtra("MESSAGE", "Allow overlays")
                .putExtra("PREF_KEY", "should_show_overlay_permission_req");
        // The request goes out as a local broadcast; idling delivers it and shows the dialog.
        LocalBroadcastManager.getInstance(main.get()).sendBroadcast(request);
        AppHarness.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Allow overlays", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // The dialog's OK starts an activity with the permission action taken from the request's
        // PERMISSION extra.
        Intent settings = org.robolectric.Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    }
}
