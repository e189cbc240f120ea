package com.fentevik.carservice.util;

/**
 * Enumeration for the availability of a submenu for menu-items
 */
public enum SubmenuType {

    /** The item has no submenu */
    NO_SUBMENU,

    /** The item has a submenu */
    SUBMENU;
}
