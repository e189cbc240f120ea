/*
 * Carries a menu mode change as an old and a new MenuMode under a fixed display-state action. The
 * constructor sets no Event value, so the type starts EMPTY and toJson writes only the action; the
 * modes are reached through the getters and toString.
 */
package com.fentevik.carservice.event;

import com.fentevik.carservice.util.MenuMode;

public class DisplayStateEvent extends Event {
    private MenuMode oldDisplayState;
    private MenuMode newDisplayState;

    public DisplayStateEvent(MenuMode oldDisplayState, MenuMode newDisplayState) {
        super("com.fentevik.intent.canmessage.DISPLAY_STATE");
        this.oldDisplayState = oldDisplayState;
        this.newDisplayState = newDisplayState;
    }

    public MenuMode getNewDisplayState() {
        return newDisplayState;
    }

    public MenuMode getOldDisplayState() {
        return oldDisplayState;
    }

    @Override
    public String toString() {
        // Writes the action and type as literals instead of reading the inherited fields.
        return "{" +
                " class: " + DisplayStateEvent.class.getSimpleName() +
                "; action: com.fentevik.intent.canmessage.DISPLAY_STATE; type: EMPTY; oldDisplayState: "
                + oldDisplayState
                + "; newDisplayState: "
                + newDisplayState
                + " }";
    }
}
