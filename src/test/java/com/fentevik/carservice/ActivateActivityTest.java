/*
 * Checks the activation screen when the key is rejected. The serial number put in DeviceState
 * shows on the screen. An empty key and a wrong key each keep the activity open and show the
 * invalid-key error, and no ButtonEvent reaches the bus. Recorder is registered on the singleton
 * EventBus so it can see any posted action.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.ButtonEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    /** Records the ButtonEvents that reach the bus. */
    public static class Recorder {
        /**
         * Actions in the order they arrive; an empty list means no ButtonEvent was posted.
         */
        final List<String> actions = new ArrayList<>();

        public void onEventRunningThread(ButtonEvent event) {
            actions.add(event.getAction());
        }
    }

    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() {
        // The bus and DeviceState are singletons, so without this the recorder and the serial
        // number would carry into later tests.
        EventBus.getInstance().unregister(recorder);
        DeviceState.getInstance().reset();
    }

    @Test
    public void activationWithEmptyOrWrongKeyStaysOpenWithErrorAndPostsNothing() {
        // Set before the activity is built, so the serial label filled during setup can be checked
        // below.
        DeviceState.getInstance().setSerialNumber("S0000047");
        // Registered before any click, so an event posted by the activity would be recorded.
        EventBus.getInstance().register(recorder);
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        assertEquals("S0000047", ((TextView) activity.findViewById(R.id.tvActivateSerialValue)).getText().toString());

        // Two rejected cases, an empty key and a 16-character wrong key; both fields are filled
        // again on each pass.
        for (String key : new String[]{"", "0123456789abcdef"}) {
            ((EditText) activity.findViewById(R.id.etUsername)).setText("driver");
            ((EditText) activity.findViewById(R.id.etLicenseKey)).setText(key);
            activity.findViewById(R.id.bActivate).performClick();
            // Lets the main looper handle what the click queued before the screen is checked.
            AppHarness.idle();

            assertFalse(activity.isFinishing());
            TextView error = activity.findViewById(R.id.tvActivateError);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(activity.getString(R.string.activate_invalid_key), error.getText().toString());
        }
        // Checked once after both attempts, so neither of them may have posted.
        assertTrue(recorder.actions.isEmpty());
    }
}
