package com.fentevik.carservice.event;

import com.fentevik.carservice.util.PanelType;

public class ShowPopupDialogEvent extends Event {

    private PanelType dialog;

    public ShowPopupDialogEvent(final String text, final PanelType dialog) {
        super("com.fentevik.intent.service.SHOW_POPUP_DIALOG");
        // The text becomes the STRING value and appears in toJson. The dialog type does not.
        this.setStringValue(text);
        this.dialog = dialog;
    }

    public PanelType getDialog() {
        return dialog;
    }
}
