package com.fentevik.carservice.event;

/**
 * Marker interface for events and bundles.
 */
public interface Payload {
}
