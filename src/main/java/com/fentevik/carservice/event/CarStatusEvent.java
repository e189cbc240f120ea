/*
 * Event subtype with no extra state; the action is passed straight to Event.
 */
package com.fentevik.carservice.event;

public class CarStatusEvent extends Event {
    public CarStatusEvent(final String action) {
        super(action);
    }
}
