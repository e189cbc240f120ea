package com.fentevik.carservice.event;

import com.fentevik.carservice.util.PanelType;

public class ShowPopupDialogEvent extends Event {

    private PanelType panelType;

    public ShowPopupDialogEvent(final String text, final PanelType panelType) {
        super("com.fentevik.intent.service.SHOW_POPUP_DIALOG");
        // The text becomes the STRING value and appears in toJson. The panel type does not.
        this.setStringValue(text);
        this.panelType = panelType;
    }

    public PanelType getPanelType() {
        return panelType;
    }
}
