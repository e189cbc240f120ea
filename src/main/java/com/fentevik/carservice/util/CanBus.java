package com.fentevik.carservice.util;

/**
 * Enumeration for available CAN-Buses
 */
public enum CanBus {

    /** Medium-Speed-Bus **/
    MS,

    /** Low-Speed-Bus **/
    LS,

    /**
     * Declared last, so its ordinal is 2, after MS and LS.
     */
    DEV;

}
