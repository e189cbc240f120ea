/*
 * Gives sensor events a distinct Event subtype that only forwards the action.
 */
package com.fentevik.carservice.event;

public class SensorEvent extends Event {
    public SensorEvent(final String action) {
        super(action);
    }
}
