/*
 * Gives log events their own Event class, forwarding only the action name.
 */
package com.fentevik.carservice.event;

public class LogEvent extends Event {
    public LogEvent(final String action) {
        super(action);
    }
}
