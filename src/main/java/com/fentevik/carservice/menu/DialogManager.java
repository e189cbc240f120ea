/*
 * Keeps the items of the incoming call dialog as one shared instance. initDialog empties the list,
 * addDialogItem appends items whose type code is mapped to a MenuItemType, and lookups by item
 * number return the first match. updateDialogButton switches a button between selected and plain
 * and announces that item's number, while updateCallDialog announces -1. The announcements are
 * non-sticky CarConfigEvent posts.
 */
package com.fentevik.carservice.menu;

import com.fentevik.carservice.event.CarConfigEvent;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.util.MenuItem;
import com.fentevik.carservice.util.MenuItemType;
import com.fentevik.carservice.util.logging.Logger;

import java.util.ArrayList;

/**
 * Holds the items of the incoming call dialog.
 *
 */
public class DialogManager extends EventDispatcher {

    private final static Logger log = new Logger(DialogManager.class);

    // Singleton pattern:
    private static volatile DialogManager instance = null;
    private static final Object lock = new Object();

    private String operatorName = "";
    /**
     * Items keep insertion order and duplicates are allowed; every lookup stops at the first item
     * with a matching number.
     */
    private ArrayList<MenuItem> items = new ArrayList<>();

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected Event newEvent(String action) {
        return new CarConfigEvent(action);
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DialogManager();
                }
            }
        }
        return instance;
    }

    private void resetMenu() {
        log.start("resetMenu");
        items.clear();
        log.end();
    }

    /**
     * The type byte is mapped through getDialogItemType, so an unknown code stores an item with a
     * null type.
     */
    public void addDialogItem(byte itemNumber, byte itemFlag, byte itemType, String itemText) {
        log.start("addDialogItem", String.format("itemNumber: %02X, itemFlag: %02X, " +
                        "itemType: %02X, itemText: %s",
                itemNumber, itemFlag, itemType, itemText));

        MenuItemType menuItemType = getDialogItemType(itemType);

        items.add(new MenuItem(itemNumber,
                itemText,
                menuItemType));

        log.end();
    }

    /**
     * Returns "" when no item has that number.
     */
    public String getDialogText(byte itemNumber) {
        String text = "";
        for (MenuItem item : items) {
            if (item.getNumber() == itemNumber) {
                text = item.getText();
                break;
            }
        }
        return text;
    }

    public void setOperatorName(String newOperatorName) {
        log.start("setOperatorName", "newOperatorName: ", newOperatorName);
        operatorName = newOperatorName;
        log.end();
    }

    public void initDialog() {
        log.start("initDialog");

        resetMenu();

        log.end();
    }

    public void updateCallDialog() {
        log.start("updateCallDialog");
        // Posts -1 as the value, while updateDialogButton posts the number of the item it changed.
        fireIntEvent("com.fentevik.intent.canmessage.INCOMING_CALL_UPDATE", -1, false);
        log.end();
    }

    // 0x00	Simple text
    // -112 (0x90)	Pushbutton
    private MenuItemType getDialogItemType(byte itemType) {
        log.start("getDialogItemType", String.format("itemType: %02X", itemType));
        // Codes other than 0x00 and 0x90 leave the type null; 0x90 must be cast because as a
        // signed byte it is -112.
        MenuItemType type = null;
        switch(itemType) {
            case 0x00:
                type = MenuItemType.SIMPLE;
                break;
            case (byte) 0x90:
                type = MenuItemType.BUTTON;
                break;
            default:
                break;
        }
        log.end("return type: ", type);
        return type;
    }

    public void updateDialogButton(byte itemNumber, byte itemFlag) {
        log.start("updateDialogButton");

        for (MenuItem item : items) {
            if (item.getNumber() == itemNumber) {
                // Flag 0x00 marks the button selected, and any other flag makes it a plain button;
                // only the first matching item changes, and no event is posted when nothing
                // matches.
                if (itemFlag == 0x00) {
                    item.setItemType(MenuItemType.BUTTON_SELECTED);
                } else {
                    item.setItemType(MenuItemType.BUTTON);
                }
                fireIntEvent("com.fentevik.intent.canmessage.INCOMING_CALL_UPDATE",
                        itemNumber,
                        false);
                break;
            }
        }

        log.end();
    }

    /**
     * Returns null when no item has that number.
     */
    public MenuItem getDialogItem(byte itemNumber) {
        MenuItem item = null;
        for (MenuItem currentItem : items) {
            if (currentItem.getNumber() == itemNumber) {
                item = currentItem;
                break;
            }
        }
        return item;
    }
}
