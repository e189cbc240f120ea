/*
 * Separate Event subtype for device events, inheriting all value handling unchanged.
 */
package com.fentevik.carservice.event;

public class DeviceEvent extends Event {
    public DeviceEvent(final String action) {
        super(action);
    }
}
