/*
 * Checks that DummyBrightnessActivity applies the brightness_level extra (0.4) to its window at
 * start-up, then finishes on its own after a delay on the main looper.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DummyBrightnessActivityTest {

    @Test
    public void setsWindowBrightnessThenFinishesAfter250Ms() {
        Intent intent = new Intent().putExtra("brightness_level", 0.4f);
        ActivityController<DummyBrightnessActivity> controller =
                Robolectric.buildActivity(DummyBrightnessActivity.class, intent).setup();
        DummyBrightnessActivity activity = controller.get();

        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        // After 200 ms of main-looper time the activity must still be open; a further 100 ms (300
        // in all) must see it finishing, so the finish is due after 200 ms and by 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }
}
