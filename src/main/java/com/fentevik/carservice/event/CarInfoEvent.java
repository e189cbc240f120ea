/*
 * Gives car info events their own class; all behaviour comes from Event.
 */
package com.fentevik.carservice.event;

public class CarInfoEvent extends Event {
    public CarInfoEvent(final String action) {
        super(action);
    }
}
