/*
 * Gives setting events a separate Event class; all state lives in Event.
 */
package com.fentevik.carservice.event;

public class SettingEvent extends Event {
    public SettingEvent(final String action) {
        super(action);
    }
}
