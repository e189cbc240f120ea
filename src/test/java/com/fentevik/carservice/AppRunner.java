/*
 * Runs the app in a loop for a set time and prints to standard output what a user would see. It
 * copies a chosen dump file to where the dump device reads it, selects that device and launches
 * the launcher activity. Each pass of the loop then builds the first requested CANService, builds
 * and sets up any newly started activity, and prints changes to the screen, the notification and
 * the toast. At the end it prints the front screen and the texts of overlay windows.
 */
package com.fentevik.carservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

/**
 * Starts the app under Robolectric, its host, as a user would: the launcher activity from the
 * manifest, with the dump test device (adapter type "3") replaying the file given by -Ddump, for
 * -Dseconds seconds; it prints what the app shows. Not part of the test suite: the README's start
 * command runs it. Like the app, it stops at the licence check when no valid key is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Relative paths resolve against the working directory; without -Ddump the example dump is
        // used.
        File dump = new File(System.getProperty("dump", "src/test/resources/dumps/example.log"));
        // The path that AppHarness.writeDump writes, so the dump device replays the copied file.
        File target = new File(android.os.Environment.getExternalStorageDirectory(), "DroidOnCarDumps/dump.log");
        target.getParentFile().mkdirs();
        Files.copy(dump.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Must come before the launch, so the service started by the app finds adapter type "3"
        // and overlay permission.
        AppHarness.useDumpDevice();

        Activity front = AppHarness.launchApp().get();
        print("Screen", front.getClass().getSimpleName());
        CANService service = null;
        String notification = null;
        Object toast = null;
        // -Dseconds is whole seconds, default 5, so the loop runs for 5000 ms; a non-numeric value
        // throws NumberFormatException.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "5"));
        while (System.currentTimeMillis() < end) {
            AppHarness.idle();
            // Only the first service request builds a CANService; later requests are taken from
            // the queue and ignored.
            Intent started = shadowOf(AppHarness.app()).getNextStartedService();
            if (started != null && service == null) {
                service = Robolectric.buildService(CANService.class, started).create().startCommand(0, 1).get();
            }
            // At most one started activity is taken per pass; it becomes the front screen, which
            // is printed with its visible texts.
            Intent activity = shadowOf(AppHarness.app()).getNextStartedActivity();
            if (activity != null && activity.getComponent() != null) {
                front = Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName())
                        .asSubclass(Activity.class), activity).setup().get();
                print("Screen", front.getClass().getSimpleName() + ": " + texts(front.getWindow().getDecorView()));
            }
            // Prints only on a change, a change to null included, so an unchanged notification is
            // printed once.
            if (service != null && !Objects.equals(notification, AppHarness.notificationText(service))) {
                notification = AppHarness.notificationText(service);
                print("Notification", notification);
            }
            // Compared by identity, so a new toast with the same text as the previous one is still
            // printed.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                print("Toast", ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
        }
        print("Screen in front", front.getClass().getSimpleName() + ": " + texts(front.getWindow().getDecorView()));
        // Overlays are looked for in the service's window manager when a service was built, else
        // in the application's.
        Context context = service != null ? service : AppHarness.app();
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews()) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            // Only overlay window types are printed; ordinary activity windows were printed above.
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || type == WindowManager.LayoutParams.TYPE_PHONE) {
                print("Overlay", texts(window));
            }
        }
    }

    private static void print(String what, String text) {
        System.out.println("[app] " + what + ": " + text);
    }

    /** The texts of the visible TextViews under the view, separated by " | ". */
    private static String texts(View view) {
        // A view that is not VISIBLE contributes nothing, together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, and so any subclass such as a Button, gives its own text without looking at
        // children.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    // The separator goes only between non-empty parts: children "A", "" and "B"
                    // give "A | B".
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
