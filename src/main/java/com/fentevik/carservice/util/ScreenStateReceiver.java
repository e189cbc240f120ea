/*
 * Turns the system screen-off and screen-on broadcasts into SCREEN_OFF and SCREEN_ON button events
 * posted on the shared EventBus, so other components learn of screen changes through the bus; any
 * other action is only logged.
 */
package com.fentevik.carservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Broadcast receiver listening to changes of the device's screen state
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private static final Logger LOG = new Logger(ScreenStateReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // start and end bracket the whole handler in the log.
        LOG.start("onReceive");

        final String action = intent.getAction();
        LOG.verbose("Got intent with action: ", action);

        // Compared against the framework's action constants; which actions arrive at all depends
        // on how the receiver is registered.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            LOG.debug("Screen is off now - sending event");
            final ButtonEvent screenEvent = new ButtonEvent("com.fentevik.intent.devmanager.SCREEN_OFF");
            EventBus.getInstance().post(screenEvent);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            LOG.debug("Screen is on now - sending event");
            final ButtonEvent screenEvent = new ButtonEvent("com.fentevik.intent.devmanager.SCREEN_ON");
            EventBus.getInstance().post(screenEvent);
        }

        LOG.end();
    }

}
