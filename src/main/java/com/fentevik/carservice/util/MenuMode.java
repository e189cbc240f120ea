package com.fentevik.carservice.util;

/**
 * Modes to control the menu on instrument-cluster
 */
public enum MenuMode {

    /** Menu is off */
    OFF(false, false),

    /** Normal display */
    NORMAL(false, false),

    /** Normal display with service window */
    SERVICE_WINDOW(true, false),

    /** Trip computer menu */
    BC_MENU(false, true),

    /** Trip computer menu with service window */
    BC_MENU_SERVICE_WINDOW(true, true),

    /** Settings menu */
    SETTINGS_MENU(false, true),

    /** Settings menu with service window */
    SETTINGS_MENU_SERVICE_WINDOW(true, true),

    /** Audio menu */
    AUDIO_MENU(false, true),

    /** Audio menu with service window */
    AUDIO_MENU_SERVICE_WINDOW(true, true),

    /** Climate control menu */
    CLIMATE_MENU(false, true),

    /** Climate control menu with service window */
    CLIMATE_MENU_SERVICE_WINDOW(true, true),

    /** Phone menu */
    PHONE_MENU(false, true),

    /** Phone menu with service window */
    PHONE_MENU_SERVICE_WINDOW(true, true),

    /** Phone call */
    PHONE_CALL(false, false);

    /**
     * True exactly for the *_SERVICE_WINDOW modes and for SERVICE_WINDOW itself.
     */
    private boolean serviceWindow;

    /**
     * True for every *_MENU mode. OFF, NORMAL, SERVICE_WINDOW and PHONE_CALL are not menus.
     */
    private boolean menu;

    /**
     * Each menu comes in a pair, plain and with service window, and the two differ only in the
     * first flag.
     */
    private MenuMode(final boolean serviceWindow, final boolean menu) {
        this.serviceWindow = serviceWindow;
        this.menu = menu;
    }

    public boolean isMenu() {
        return menu;
    }

    public boolean isServiceWindow() {
        return serviceWindow;
    }

}
