/*
 * Gives button events their own Event subtype, adding nothing beyond the action.
 */
package com.fentevik.carservice.event;

public class ButtonEvent extends Event {
    public ButtonEvent(final String action) {
        super(action);
    }
}
