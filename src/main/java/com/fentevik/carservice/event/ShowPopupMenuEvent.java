/*
 * Event with a fixed show-popup-menu action, created with type EMPTY and no value.
 */
package com.fentevik.carservice.event;

public class ShowPopupMenuEvent extends Event {
    public ShowPopupMenuEvent() {
        super("com.fentevik.intent.service.SHOW_POPUP_MENU");
    }
}
