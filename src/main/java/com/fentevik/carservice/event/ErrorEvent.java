/*
 * Event subtype that adds no fields; type checks and JSON come from Event.
 */
package com.fentevik.carservice.event;

public class ErrorEvent extends Event {
    public ErrorEvent(final String action) {
        super(action);
    }
}
