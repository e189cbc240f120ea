package com.fentevik.carservice.util;

/**
 * Enumeration for the states of the buttons
 */
public enum ButtonState {

    /**
     * The button is not pressed
     */
    RELEASED,

    /**
     * The opening-button is pressed
     */
    OPEN_PRESSED,

    /**
     * The closing-button is pressed
     */
    CLOSE_PRESSED,

    /**
     * The dead-lock button is pressed
     */
    DEAD_LOCK_PRESSED,

    /**
     * The windows-open button is pressed.
     */
    WINDOWS_OPEN_PRESSED,

    /**
     * The windows-close button is pressed.
     */
    WINDOWS_CLOSE_PRESSED
}
