/*
 * An accessibility service that works as a bridge from the event bus to system-wide actions. It
 * joins the bus when the system connects it and leaves when it is unbound. While registered, it
 * answers a CarStatusEvent asking for back by performing the global back action.
 */
package com.fentevik.carservice;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.CarStatusEvent;
import com.fentevik.carservice.util.logging.Logger;

public class UserAccessibilityService extends AccessibilityService {

    private final static Logger LOG = new Logger(UserAccessibilityService.class);

    /**
     * Accessibility events themselves are not used; the service only needs to be connected in
     * order to perform global actions.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        LOG.start("onServiceConnected");

        // Uses registerService rather than register, and the check keeps it from being registered
        // twice.
        if(!EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().registerService(this);
        }

        LOG.end();

    }

    @Override
    public boolean onUnbind(Intent intent) {

        LOG.start("onUnbind");

        // Leaves the bus before unbinding, so no CarStatusEvent reaches a service that can no
        // longer act.
        if(EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().unregisterService(this);
        }

        LOG.end();

        return super.onUnbind(intent);
    }

    public void onEvent(CarStatusEvent event) {

        LOG.start("onEventRunningThread", "event: ", event);

        String action = event.getAction();

        if("com.fentevik.intent.accessibilityservice.PRESS_BACK".equals(action)) {
            LOG.verbose("press back event received");

            // performGlobalAction reports whether the system carried out the back action; the
            // result is only logged.
            boolean result = performGlobalAction(GLOBAL_ACTION_BACK);

            LOG.debug("press back action result: ", result);
        }

        LOG.end();
    }
}
