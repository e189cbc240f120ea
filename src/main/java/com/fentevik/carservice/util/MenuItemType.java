package com.fentevik.carservice.util;

/**
 * Possible types of menu-items to be displayed in the car menu
 */
public enum MenuItemType {

    /**
     * Simple menu-item without selector box.
     */
    SIMPLE,

    /**
     * Selected simple menu-item without selector box.
     */
    SIMPLE_SELECTED,

    /**
     * (Unchecked) checkbox.
     */
    CHECKBOX,

    /**
     * Selected/highlighted (unchecked) checkbox.
     */
    CHECKBOX_SELECTED,

    /**
     * Checked checkbox.
     */
    CHECKBOX_CHECKED,

    /**
     * Selected/highlighted checked checkbox.
     */
    CHECKBOX_CHECKED_SELECTED,

    /**
     * Radio button, not checked.
     */
    RADIO,

    /**
     * Highlighted radio button, not checked.
     */
    RADIO_SELECTED,

    /**
     * Radio button checked.
     */
    RADIO_CHECKED,

    /**
     * Highlighted radio button, checked.
     */
    RADIO_CHECKED_SELECTED,

    /**
     * Menu-item with trip computer data.
     */
    BC,

    /**
     * Selected menu-item with trip computer data.
     */
    BC_SELECTED,

    /**
     * The menu-item is a button.
     */
    BUTTON,

    /**
     * The selected menu-item is a button.
     */
    BUTTON_SELECTED, EHU;

}
