/*
 * Gives notify events their own Event class with no added behaviour.
 */
package com.fentevik.carservice.event;

public class NotifyEvent extends Event {
    public NotifyEvent(final String action) {
        super(action);
    }
}
