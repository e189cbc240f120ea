/*
 * Robolectric tests of the technical info screen. One test follows the dump replay: device state
 * and versions appear as the replay goes on, the packet counters update only on refresh, and the
 * screen recreates itself when the language preference is written. The other test drives the
 * drawer, whose items start settings, open web pages, restart or reconnect the adapter and shut
 * the service down. The service is started through AppHarness and stopped in tearDown.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.droidoncar.core.R;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TechnicalInfoActivityTest {

    /**
     * Set only by tests that start the service, so tearDown stops only a started one.
     */
    private ServiceController<CANService> service;

    @After
    public void tearDown() {
        if (service != null) {
            AppHarness.stop(service);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceStateLiveVersionsRefreshedCountersAndRecreatesOnLanguageChange() throws Exception {
        AppHarness.writeDump("1000 LS 445 2 00 5A", "1010 LS 445 2 00 5B");
        service = AppHarness.startService();
        // The activation screen being started marks the point where the controller waits for the
        // licence; up to 20 s is allowed.
        AppHarness.waitFor(() -> AppHarness.startedActivity(ActivateActivity.class) != null, 20000);

        // Opened while the controller waits for the licence: the serial is known, the versions are not yet.
        ActivityController<TechnicalInfoActivity> screen = Robolectric.buildActivity(TechnicalInfoActivity.class).setup();
        TechnicalInfoActivity activity = screen.get();
        assertEquals(activity.getString(R.string.status_usbdevice_connected), text(activity, R.id.tvStatusValue));
        assertEquals("S0000047", text(activity, R.id.tvSerialNumberValue));
        assertEquals(activity.getString(R.string.device_state_working), text(activity, R.id.tvStateValue));
        assertEquals(activity.getString(R.string.technical_info_unknown_value), text(activity, R.id.tvSoftwareVersionValue));
        // The received counter is read before any refresh, so it can be compared after the replay.
        String received = text(activity, R.id.tvDeviceReceivedPacketsValue);

        // Releasing the licence lets the controller go on: the software version becomes 300, the
        // hardware version shows as eight hex digits, and the toast with 2 processed lines marks
        // both dump lines as replayed.
        AppHarness.startBehindLicence();
        AppHarness.waitFor(() -> "300".equals(text(activity, R.id.tvSoftwareVersionValue)), 3000);
        assertEquals("0x00000020", text(activity, R.id.tvHardwareVersionValue));
        AppHarness.waitFor(() -> ShadowToast.showedToast("End of dump file reached, number of processed lines: 2"), 3000);

        // The counters change only on refresh.
        assertEquals(received, text(activity, R.id.tvDeviceReceivedPacketsValue));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.data_refreshed)));
        // After the refresh both counters must be positive.
        assertTrue(Long.parseLong(text(activity, R.id.tvDeviceReceivedPacketsValue)) > 0);
        assertTrue(Long.parseLong(text(activity, R.id.tvDeviceSentPacketsValue)) > 0);

        // SharedPreferences keeps its listeners only weakly: a collection must not lose the screen's.
        System.gc();
        // Writing app_language must recreate the activity, so the controller then holds a new
        // instance.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("app_language", "en").commit();
        AppHarness.idle();
        assertNotSame(activity, screen.get());
    }

    /**
     * The drawer is read from the activity's private field by reflection; identifiers below 10 are
     * main items and 10 and up are sticky footer items, and true fires each item's click handling.
     */
    private static void click(Activity activity, long identifier) {
        Drawer drawer = ReflectionHelpers.getField(activity, "drawer");
        if (identifier < 10) {
            drawer.setSelection(identifier, true);
        } else {
            drawer.setStickyFooterSelection(identifier, true);
        }
        AppHarness.idle();
    }

    /**
     * Presses the given button on the dialog shown last, then idles so its handler runs.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHarness.idle();
    }

    @Test
    public void drawerActions() throws Exception {
        service = AppHarness.startWorking("1000 LS 445 2 00 5A");
        TechnicalInfoActivity activity = Robolectric.buildActivity(TechnicalInfoActivity.class).setup().get();

        // Item 2 starts SettingsActivity.
        click(activity, 2);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Footer items 10 and 12 each start an ACTION_VIEW intent for a web page.
        click(activity, 10);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://vehicle-portal.example", link.getDataString());
        click(activity, 12);
        assertEquals("https://vehicle-portal.example/main/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checking on, an intent that no activity resolves throws, so item 11 takes
        // the screen's no-browser path and shows its toast.
        shadowOf(AppHarness.app()).checkActivities(true);
        click(activity, 11);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_browser_found)));

        // Restart adapter: the dump device pauses the replay, and a second restart resumes it.
        AppHarness.waitFor(() -> ShadowToast.showedToast("End of dump file reached, number of processed lines: 1"), 3000);
        click(activity, 6);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> ShadowToast.showedToast("Pausing at line 1"), 3000);
        click(activity, 6);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHarness.waitFor(() -> ShadowToast.showedToast("Resuming from line 1"), 3000);

        // Reconnect: the controller closes and reopens the adapter, which asks for the licence again.
        click(activity, 3);
        AppHarness.startBehindLicenceAgain();

        // Shut down: "no" keeps the service and the screen, "yes" stops the service and closes the screens.
        click(activity, 4);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Null means no service stop was recorded after "no".
        assertNull(shadowOf(AppHarness.app()).getNextStoppedService());
        assertFalse(activity.isFinishing());
        click(activity, 4);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CANService.class.getName(), shadowOf(AppHarness.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh screen is needed because the first one is finishing; item 0 finishes it as well.
        TechnicalInfoActivity other = Robolectric.buildActivity(TechnicalInfoActivity.class).setup().get();
        click(other, 0);
        assertTrue(other.isFinishing());
    }
}
