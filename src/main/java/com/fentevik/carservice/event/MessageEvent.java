/*
 * Plain Event subtype, extended by CommandResultEvent; it only forwards the action.
 */
package com.fentevik.carservice.event;

public class MessageEvent extends Event {
    public MessageEvent(final String action) {
        super(action);
    }
}
