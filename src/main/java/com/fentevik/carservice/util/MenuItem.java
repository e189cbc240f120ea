/*
 * Models one entry of the car menu: its number, its text, a MenuItemType that combines the kind of
 * entry with its checked and highlighted state, and an optional list of child items for a flyout.
 * The two toggle methods move itemType between paired enum values, one flipping the highlight and
 * the other flipping the check mark, each keeping the other half of the state. toJson turns the
 * current state into JSON with a glyph-prefixed title plus selection and kind flags; the number
 * and the children are not part of it.
 */
package com.fentevik.carservice.util;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu-item of the car menu.
 */
public class MenuItem implements Serializable, JsonSerializable {

    private byte number;

    private String text;

    private MenuItemType itemType;

    /**
     * Null until the first addRightMenuItem call, so getRightMenuItems returns null, not an empty
     * list, for items without children.
     */
    private List<MenuItem> rightMenuItems;

    /**
     * Set to NO_SUBMENU by the constructor and changed only through setRightMenuType; adding child
     * items does not change it.
     */
    private SubmenuType rightMenuType;

    /**
     * Constructor
     *
     * @param number
     *            (byte)
     * @param text
     *            (String)
     * @param menuType
     *            (MenuItemType)
     */
    public MenuItem(final byte number, final String text, final MenuItemType menuType) {
        this.number = number;
        this.text = text;
        itemType = menuType;
        rightMenuType = SubmenuType.NO_SUBMENU;
    }

    /**
     * Add another menu-item to the flyout/submenu of this item.
     *
     * @param item
     *            (MenuItem)
     */
    public void addRightMenuItem(final MenuItem item) {
        if (rightMenuItems == null) {
            rightMenuItems = new ArrayList<MenuItem>();
        }
        // Items, duplicates included, are kept in the order they were added.
        rightMenuItems.add(item);
    }

    /**
     * Get the title of the menu item - considering its state e.g. checked/unchecked
     *
     * @return {@link String} with text of the item
     */
    private String getDisplayTitle() {
        String title;
        // Selected and unselected variants share a prefix; the highlight is reported separately by
        // isSelected.
        switch (itemType) {
        case CHECKBOX:
        case CHECKBOX_SELECTED:
            title = "\uE360 " + text;
            break;
        case CHECKBOX_CHECKED:
        case CHECKBOX_CHECKED_SELECTED:
            title = "\uE334 " + text;
            break;
        case RADIO:
        case RADIO_SELECTED:
            title = "\uE003 " + text;
            break;
        case RADIO_CHECKED:
        case RADIO_CHECKED_SELECTED:
            title = "\uE004 " + text;
            break;
        // Simple, trip-computer, button and EHU items show their text unchanged.
        default:
            title = text;
            break;
        }
        return title;
    }

    public MenuItemType getItemType() {
        return itemType;
    }

    public byte getNumber() {
        return number;
    }

    public List<MenuItem> getRightMenuItems() {
        return rightMenuItems;
    }

    public String getText() {
        return text;
    }

    /**
     * Checking if the item is selected
     *
     * @return TRUE if the item is selected - otherwise FALSE
     */
    private boolean isSelected() {
        boolean result;
        // Exactly the seven _SELECTED values count; EHU never does.
        switch (itemType) {
        case BC_SELECTED:
        case BUTTON_SELECTED:
        case CHECKBOX_CHECKED_SELECTED:
        case CHECKBOX_SELECTED:
        case RADIO_CHECKED_SELECTED:
        case RADIO_SELECTED:
        case SIMPLE_SELECTED:
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Check if text is empty (NULL or "")
     *
     * @return TRUE if empty
     */
    public boolean isTextEmpty() {
        return ((text == null) || ("".equals(text)));
    }

    /**
     * @throws JSONException
     *             if JSON error occurs
     *
     * @see com.fentevik.carservice.util.JsonSerializable#toJson()
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // Built fresh on each call, so it reflects the item's state at that moment.
        final JSONObject result = new JSONObject();
        result.put("title", getDisplayTitle());
        result.put("selected", isSelected());
        // Both plain and highlighted trip-computer items set isBCItem, while isEHUItem is true
        // only for EHU, which has no highlighted variant.
        result.put("isBCItem", MenuItemType.BC.equals(itemType) || MenuItemType.BC_SELECTED.equals(itemType));
        result.put("isEHUItem", MenuItemType.EHU.equals(itemType));
        return result;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // %02X prints the byte as two uppercase hex digits, e.g. 10 as "0A" and -1 as "FF"; a
        // missing child list prints "<null>".
        return String.format("{ number: %02X; text: %s; itemType: %s; rightMenuItems.size: %s; rightMenuType: %s }", number, text, itemType.toString(),
                rightMenuItems != null ? String.valueOf(rightMenuItems.size()) : "<null>", rightMenuType.toString());
    }

    /**
     * Switch the checked state to the given one, keeping the selection.
     *
     * @param type
     *            (MenuItemType) - target state
     */
    public void toggleChecked(final MenuItemType type) {
        MenuItemType newItemType;
        // type names the target check state using the plain values CHECKBOX, CHECKBOX_CHECKED,
        // RADIO or RADIO_CHECKED; the highlight is carried over from the current type.
        switch (itemType) {
        case BC:
        case BC_SELECTED:
        case BUTTON:
        case BUTTON_SELECTED:
        case EHU:
        case SIMPLE:
        case SIMPLE_SELECTED:
            // Types without a check mark never change.
            newItemType = itemType;
            break;

        case CHECKBOX:
            // A target from the other family, or a _SELECTED value, leaves the type as it is.
            newItemType = type == MenuItemType.CHECKBOX_CHECKED ? MenuItemType.CHECKBOX_CHECKED : itemType;
            break;
        case CHECKBOX_CHECKED:
            newItemType = type == MenuItemType.CHECKBOX ? MenuItemType.CHECKBOX : itemType;
            break;
        case CHECKBOX_CHECKED_SELECTED:
            newItemType = type == MenuItemType.CHECKBOX ? MenuItemType.CHECKBOX_SELECTED : itemType;
            break;
        case CHECKBOX_SELECTED:
            // Example: CHECKBOX_SELECTED with type CHECKBOX_CHECKED becomes
            // CHECKBOX_CHECKED_SELECTED, keeping the highlight.
            newItemType = type == MenuItemType.CHECKBOX_CHECKED ? MenuItemType.CHECKBOX_CHECKED_SELECTED : itemType;
            break;

        case RADIO:
            newItemType = type == MenuItemType.RADIO_CHECKED ? MenuItemType.RADIO_CHECKED : itemType;
            break;
        case RADIO_CHECKED:
            newItemType = type == MenuItemType.RADIO ? MenuItemType.RADIO : itemType;
            break;
        case RADIO_CHECKED_SELECTED:
            newItemType = type == MenuItemType.RADIO ? MenuItemType.RADIO_SELECTED : itemType;
            break;
        case RADIO_SELECTED:
            // Only this item changes; other radio items in the same list are left untouched.
            newItemType = type == MenuItemType.RADIO_CHECKED ? MenuItemType.RADIO_CHECKED_SELECTED : itemType;
            break;

        default:
            newItemType = itemType;
            break;
        }
        itemType = newItemType;
    }

    /**
     * Toggling selection of the item for on/off
     */
    public void toggleSelected() {
        MenuItemType newItemType;
        // Each case maps to its highlighted or plain twin with the check state kept, so two calls
        // restore the original type; EHU has no twin and stays as it is.
        switch (itemType) {
        case BC:
            newItemType = MenuItemType.BC_SELECTED;
            break;
        case BC_SELECTED:
            newItemType = MenuItemType.BC;
            break;
        case BUTTON:
            newItemType = MenuItemType.BUTTON_SELECTED;
            break;
        case BUTTON_SELECTED:
            newItemType = MenuItemType.BUTTON;
            break;
        case CHECKBOX:
            newItemType = MenuItemType.CHECKBOX_SELECTED;
            break;
        case CHECKBOX_CHECKED:
            newItemType = MenuItemType.CHECKBOX_CHECKED_SELECTED;
            break;
        case CHECKBOX_CHECKED_SELECTED:
            newItemType = MenuItemType.CHECKBOX_CHECKED;
            break;
        case CHECKBOX_SELECTED:
            newItemType = MenuItemType.CHECKBOX;
            break;
        case EHU:
            newItemType = MenuItemType.EHU;
            break;
        case RADIO:
            newItemType = MenuItemType.RADIO_SELECTED;
            break;
        case RADIO_CHECKED:
            newItemType = MenuItemType.RADIO_CHECKED_SELECTED;
            break;
        case RADIO_CHECKED_SELECTED:
            newItemType = MenuItemType.RADIO_CHECKED;
            break;
        case RADIO_SELECTED:
            newItemType = MenuItemType.RADIO;
            break;
        case SIMPLE:
            newItemType = MenuItemType.SIMPLE_SELECTED;
            break;
        case SIMPLE_SELECTED:
            newItemType = MenuItemType.SIMPLE;
            break;

        default:
            newItemType = itemType;
            break;
        }
        itemType = newItemType;
    }

    /**
     * @param itemType
     *            (MenuItemType)
     */
    public void setItemType(final MenuItemType itemType) {
        // Replaces the whole state, check mark and highlight together.
        this.itemType = itemType;
    }

    /**
     * @param rightMenuType
     *            (SubmenuType)
     */
    public void setRightMenuType(final SubmenuType rightMenuType) {
        this.rightMenuType = rightMenuType;
    }

}
