/*
 * Base class for the menu and state singletons, sending their updates over the event bus and as
 * Android broadcasts. setService supplies the service, used to broadcast, and the default shared
 * preferences. Each send*Intent method can post a matching bus event first, then broadcasts an
 * intent carrying the value. Each fire*Event method builds its event through createEvent, which
 * picks a plain NotifyEvent or the subclass's own event type, and posts it sticky or not.
 * Registration with the bus is done by register and unregister.
 */
package com.fentevik.carservice.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fentevik.carservice.CANService;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.event.ShowPopupDialogEvent;
import com.fentevik.carservice.util.PanelType;
import com.fentevik.carservice.util.logging.LogConfig;
import com.fentevik.carservice.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply their own logger and event factory; the other members are shared by all of
 * them.
 */
public abstract class EventDispatcher<T extends Event> {

    /**
     * When true, createEvent builds a plain NotifyEvent instead of the subclass's event;
     * setService sets it back to false.
     */
    protected boolean useSimpleEvents = false;

    protected CANService service;
    protected SharedPreferences preferences;

    protected abstract Logger getLogger();

    /**
     * Must run before broadcasting works: with no service, intents are skipped with an error log
     * while bus events still post, and preferences stays null, which subclasses reading it depend
     * on.
     */
    public void setService(CANService service) {
        getLogger().start("setService");
        useSimpleEvents = false;
        this.service = service;
        preferences = PreferenceManager.getDefaultSharedPreferences(service);
        getLogger().end();
    }

    public void register() {
        getLogger().start("register");
        // Checking first means repeated register calls register this object only once.
        if (!EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().register(this);
            getLogger().verbose(getClass().getSimpleName(), " was successfully registered " +
                    "for EventBus");
        } else {
            getLogger().verbose(getClass().getSimpleName(), " has been already registered " +
                    "for EventBus");
        }
        getLogger().end();
    }

    public void unregister() {
        getLogger().start("unregister");
        // No registration check is made here, unlike register.
        EventBus.getInstance().unregister(this);
        getLogger().verbose(getClass().getSimpleName(), " was successfully unregistered from EventBus");
        getLogger().end();
    }

    // ******************************** Events sent through event bus ********************************

    abstract protected Event newEvent(String action);

    /**
     * The choice is made on every call, so changing useSimpleEvents affects only events created
     * afterwards.
     */
    private Event createEvent(String action) {
        return useSimpleEvents ? new NotifyEvent(action) : newEvent(action);
    }

    // ********************************************** Intents **********************************************

    protected void sendIntIntent(String action, int value, boolean sticky, boolean fireEvent) {
        // The bus event is posted before the broadcast, so it is still posted when service is
        // null.
        getLogger().start("sendIntIntent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky, ", fireEvent: ", fireEvent);

        if (fireEvent) {
            fireIntEvent(action, value, sticky);
        }

        if (service != null) {
            // Int, double and boolean values use the "value" extra, while strings use "text".
            Intent intent = new Intent(action).putExtra("value", value);

            service.sendBroadcast(intent);
        } else {
            getLogger().error("service is null");
        }
        getLogger().end();
    }

    protected void sendDoubleIntent(String action, double value, boolean sticky, boolean fireEvent) {
        getLogger().start("sendDoubleIntent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky, ", fireEvent: ", fireEvent);

        if (fireEvent) {
            fireDoubleEvent(action, value, sticky);
        }

        if (service != null) {
            Intent intent = new Intent(action).putExtra("value", value);

            service.sendBroadcast(intent);
        } else {
            getLogger().error("service is null");
        }
        getLogger().end();
    }

    protected void sendBooleanIntent(String action, boolean value, boolean sticky, boolean fireEvent) {
        getLogger().start("sendBooleanIntent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky, ", fireEvent: ", fireEvent);

        if (fireEvent) {
            fireBooleanEvent(action, value, sticky);
        }

        if (service != null) {
            Intent intent = new Intent(action).putExtra("value", value);

            service.sendBroadcast(intent);
        } else {
            getLogger().error("service is null");
        }
        getLogger().end();
    }

    protected void sendStringIntent(String action, String value, boolean sticky, boolean fireEvent) {
        getLogger().start("sendIntent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky, ", fireEvent: ", fireEvent);

        if (fireEvent) {
            fireStringEvent(action, value, sticky);
        }

        if (service != null) {
            // The string goes under "text", not "value", so receivers must read a different key
            // for this intent.
            Intent intent = new Intent(action).putExtra("text", value);

            service.sendBroadcast(intent);
        } else {
            getLogger().error("service is null");
        }
        getLogger().end();
    }

    protected void fireSimpleEvent(String action, boolean sticky) {
        getLogger().start("fireSimpleEvent", "action: ", action,
                ", isSticky: ", sticky);
        Event event = createEvent(action);
        // Sticky events go through postSticky; otherwise the event is posted normally.
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    protected void fireIntEvent(String action, int value, boolean sticky) {
        getLogger().start("fireIntEvent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky);
        Event event = createEvent(action);
        event.setIntValue(value);
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    protected void fireDoubleEvent(String action, double value, boolean sticky) {
        getLogger().start("fireDoubleEvent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky);
        Event event = createEvent(action);
        event.setDoubleValue(value);
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    protected void fireBooleanEvent(String action, boolean value, boolean sticky) {
        getLogger().start("fireBooleanEvent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky);
        Event event = createEvent(action);
        event.setBooleanValue(value);
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    protected void fireStringEvent(String action, String value, boolean sticky) {
        getLogger().start("fireStringEvent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky);
        Event event = createEvent(action);
        event.setStringValue(value);
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    protected void fireListEvent(String action, List value, boolean sticky) {
        // value must be non-null, because its size is read for the log before anything is posted.
        getLogger().start("fireListEvent", "action: ", action, ", value.size: ",
                value.size(), ", isSticky: ", sticky);
        Event event = createEvent(action);
        event.setListValue(value);
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    /**
     * Values are packed into a list in call order, so fireVarargsEvent(a, false, 1, "x") posts the
     * list [1, "x"].
     */
    protected void fireVarargsEvent(String action, boolean sticky, Object ... values) {
        fireListEvent(action, toList(values), sticky);
    }

    protected void fireObjectEvent(String action, Object value, boolean sticky) {
        getLogger().start("fireObjectEvent", "action: ", action, ", value: ", value,
                ", isSticky: ", sticky);
        Event event = createEvent(action);
        event.setObjectValue(value);
        if (sticky) {
            EventBus.getInstance().postSticky(event);
        } else {
            EventBus.getInstance().post(event);
        }
        getLogger().end();
    }

    protected void firePopupDialogEvent(String text, PanelType panelType) {
        getLogger().start("fireShowPopupDialogEvent", "text: ", text,
                ", type: ", panelType);
        // This event skips createEvent and is never sticky.
        ShowPopupDialogEvent event = new ShowPopupDialogEvent(text, panelType);
        EventBus.getInstance().post(event);
        getLogger().end();
    }

    protected void showToast(String text) {
        // Toasts are posted only when logging is enabled, and always as a NotifyEvent, whatever
        // useSimpleEvents is.
        if (LogConfig.isEnabled()) {
            Event event = new NotifyEvent("com.fentevik.intent.service.SHOW_TOAST_STRING");
            event.setStringValue(text);
            EventBus.getInstance().post(event);
        }
    }

    /**
     * Builds a new list on each call; with no arguments the list is empty.
     */
    protected List toList(Object ... values) {
        final List list = new ArrayList();

        for (int x = 0; x < values.length; x++) {
            list.add(values[x]);
        }

        return list;
    }
}
