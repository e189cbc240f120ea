/*
 * Event with a fixed send-popup-menu action and no value, so it starts with type EMPTY.
 */
package com.fentevik.carservice.event;

public class SendPopupMenuEvent extends Event {
    public SendPopupMenuEvent() {
        super("com.fentevik.intent.service.SEND_POPUP_MENU");
    }
}
