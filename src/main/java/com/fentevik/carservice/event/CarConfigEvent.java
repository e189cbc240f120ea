/*
 * A distinct Event subtype whose constructor only forwards the action to Event.
 */
package com.fentevik.carservice.event;

public class CarConfigEvent extends Event {
    public CarConfigEvent(final String action) {
        super(action);
    }
}
