package com.fentevik.carservice.menu;

import android.os.Handler;

import com.fentevik.carservice.CANService;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.Bundle2;
import com.fentevik.carservice.event.DisplayStateEvent;
import com.fentevik.carservice.event.LogEvent;
import com.fentevik.carservice.event.SendPopupMenuEvent;
import com.fentevik.carservice.event.ShowPopupMenuEvent;
import com.fentevik.carservice.util.MenuItem;
import com.fentevik.carservice.util.MenuItemType;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.SubmenuType;
import com.fentevik.carservice.util.logging.LogLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Represents abstract popup menu with all the methods necessary for its work. Menu and submenu items are stored in a list of MenuItem type.
 * Actual implementations should provide specific menu ID values and menu name.
 */
public abstract class PopupMenu extends EventDispatcher {

    /**
     * Loaded by initMenu and resetMenu. prepareClickItem reads it for every menu ID other than 2,
     * so one of them must run first.
     */
    private Set<Byte> menuIds;  // All possible menu IDs of the current menu

    protected boolean ignoring = false;  // True, if the menu is ignored for a while
    /**
     * Created in setService with the no-argument Handler constructor, so tasks run on the Looper
     * of the thread that called setService. It is null until then.
     */
    private Handler handler;  // Handler to process future operations
    private Runnable ignoreTask;  // Future operation - ignoreMenuOff

    protected boolean menuInited = false;  // True, if menu was already successfully inited

    protected MenuMode displayState; // Current display state
    protected int rightLevel = 0;  // Current right menu depth. 0 - we are in left menu
    /**
     * -1 means nothing is highlighted. toggleSelected is used both to set and to clear a
     * selection, so each item that gets the selection must get one more call when it loses it.
     * Otherwise two items end up selected, or none.
     */
    protected int leftIndex = -1;  // Current left index in the left menu. -2 - Return, -3 - Main
    protected int rightIndex = -1;  // Current right index in the right menu. -2 - Return, -3 - Main
    /**
     * Set by performSelectLeftItem, and by initRightItems when the submenu is shown now. Main and
     * Return selections leave it unchanged, so it can point at an item while leftIndex is
     * negative.
     */
    protected int openLeftIndex = -1;  // Left index of the active right menu
    protected boolean rightMenuShown = false;  // True, if right menu is shown
    protected ArrayList<MenuItem> items = new ArrayList<>();  // All possible menu and submenu items

    private byte lastRightSubmenuNumber = 0;  // The last requested right submenu item number

    private String title = "";  // Menu title
    private String icon = "";  // Menu icon

    private int initLeftIndex = -1;  // Left index of the item whose right items are being added. Not the same as leftIndex

    // Properties for logical processing of menu commands
    private byte menuId = -1;
    /**
     * menuId and itemNumber hold the last pair given to prepareClickItem, where menuId 2 means the
     * left menu. changeLeftItemState and enterRightMenu compare against them to bring the display
     * in line before acting.
     */
    private byte itemNumber = -1;

    /**
     * Handles a click on a right item reported by number. Needs a non-empty menu, rightLevel above
     * 0 and openLeftIndex of 0 or more. Otherwise it only logs.
     */
    private void selectRightItemByNumber(byte number) {
        getLogger().start("selectRightItemByNumber", String.format("number: %02X", number));
        if (items.size() > 0) {
            if (rightLevel > 0 && openLeftIndex >= 0) {
                // Process Main
                if (rightIndex == -3) {
                    getLogger().debug("Main was selected");
                    // While Main is highlighted, only that highlight is cleared. The number is not
                    // looked up and rightIndex stays -3. Return below is handled the same way.
                    fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_MAIN_BUTTON", false, false);
                    return;
                }

                // Process Return
                if (rightIndex == -2) {
                    getLogger().debug("Return was selected");
                    fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", false, false);
                    return;
                }

                // Process other items
                if (items.get(openLeftIndex).getRightMenuItems() != null) {
                    // Numbers are matched against getNumber, not list positions, and the first
                    // match wins.
                    int index = indexOfItem(items.get(openLeftIndex).getRightMenuItems(), number);
                    getLogger().debug("New right index found: ", index);
                    if (index >= 0) {
                        // Process previous selection
                        if (rightIndex >= 0 && rightIndex != index) {
                            // There is previous right selection and it is not the same as new one
                            getLogger().debug("There is previous right selection with index: ", rightIndex, ", which is not equal to the new right index");
                            // Cancel previous selection
                            items.get(openLeftIndex).getRightMenuItems().get(rightIndex).toggleSelected();
                            getLogger().debug("Previous right selection cancelled");
                        }

                        // Process new selection
                        if (rightIndex != index) {
                            // Clicking the already selected item skips the toggle, which would
                            // otherwise turn its selection off. The redraw below still runs.
                            performSelectRightItem(index);
                            getLogger().debug("New right selection performed");
                        } else {
                            getLogger().debug("Previous right selection is equal to current one - skipping");
                        }
                        // The menu should be drawn in all cases
                        drawRightMenu();
                        getLogger().end("Right menu redrawn");
                    } else {
                        getLogger().end(LogLevel.WARN, "No right index found for number: ", number);
                    }
                } else {
                    getLogger().end(LogLevel.WARN, "No right items found at index: ", openLeftIndex);
                }
            } else {
                getLogger().end(LogLevel.WARN, "selectRightItemByNumber called but there is no active right submenu or no left item selected");
            }
        } else {
            getLogger().end(LogLevel.WARN, "selectRightItemByNumber called but there are no items in the menu");
        }
    }

    /**
     * GO_BACK is sent only while inited, but the menu is reset either way. The reset also clears
     * menuInited, so a repeated call sends nothing.
     */
    private void clickLeftReturn() {
        getLogger().start("clickLeftReturn");
        if (menuInited) {
            fireSimpleEvent("com.fentevik.intent.canmessage.POPUP_MENU_GO_BACK", false);
        }
        resetMenu();
        getLogger().end();
    }

    /**
     * Same rule as clickLeftReturn: GO_TO_MAIN only while inited, and a reset in all cases.
     */
    private void clickMain() {
        getLogger().start("clickMain");
        if (menuInited) {
            fireSimpleEvent("com.fentevik.intent.canmessage.POPUP_MENU_GO_TO_MAIN", false);
        }
        resetMenu();
        getLogger().end();
    }

    /**
     * Leaves the right submenu. It clears the right highlight, then sends the hide-left-menu flag
     * as false, the opposite of enterRightMenu. openLeftIndex is kept, so the same left item stays
     * open.
     */
    private void clickRightReturn() {
        getLogger().start("clickRightReturn");
        rightLevel--;
        // Process previous selection
        if (rightIndex == -2) {
            getLogger().debug("Return was selected");
            fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", false, false);
        } else if (rightIndex >= 0) {
            getLogger().debug("There is previous right selection with index: ", rightIndex);
            if (items.get(openLeftIndex).getRightMenuItems() != null) {
                items.get(openLeftIndex).getRightMenuItems().get(rightIndex).toggleSelected();
                getLogger().debug("Previous selection cancelled");
            } else {
                getLogger().info("No right items found at index: ", openLeftIndex);
            }
        }

        rightIndex = -1;

        rightMenuShown = false;
        fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_HIDE_LEFT_MENU", false, false);
        getLogger().end();
    }

    /**
     * Sends the whole left list, then the open right list if there is one. An empty menu sends
     * nothing.
     */
    private void drawMenu() {
        getLogger().start("drawMenu");
        if (items.size() > 0) {
            fireListEvent("com.fentevik.intent.canmessage.POPUP_MENU_LEFT_CONTENT", items, false);
            drawRightMenu();
            getLogger().end();
        } else {
            getLogger().end(LogLevel.WARN, "drawMenu called but there are no items in the menu");
        }
    }

    /**
     * Sends only the right list of openLeftIndex. A negative openLeftIndex, or a null list, sends
     * nothing.
     */
    private void drawRightMenu() {
        getLogger().start("drawRightMenu");
        if (openLeftIndex >= 0) {
            getLogger().debug("Right menu to be shown is at index: ", openLeftIndex);
            if (items.get(openLeftIndex).getRightMenuItems() != null) {
                fireListEvent("com.fentevik.intent.canmessage.POPUP_MENU_RIGHT_CONTENT", items.get(openLeftIndex).getRightMenuItems(), false);
            } else {
                getLogger().info("No right items found at index: ", openLeftIndex);
            }
            getLogger().end();
        } else {
            getLogger().end(LogLevel.WARN, "No right menu to be shown was found.");
        }
    }

    /**
     * The left list is resent only when an item lost its highlight. openLeftIndex is kept, so the
     * right list still belongs to the last selected item.
     */
    private void selectLeftMain() {
        getLogger().start("selectLeftMain");
        if (items.size() > 0) {
            // Process previous selection
            if (leftIndex >= 0) {
                getLogger().debug("There is previous selection with index: ", leftIndex);
                // Cancel previous selection and redraw menu
                items.get(leftIndex).toggleSelected();
                fireListEvent("com.fentevik.intent.canmessage.POPUP_MENU_LEFT_CONTENT", items, false);
                getLogger().debug("Previous selection cancelled, left menu redrawn");
            }

            // Process Main
            leftIndex = -3;
            // Passed true when the button gets the selection. The select methods send the same
            // intent with false when it loses it.
            fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_MAIN_BUTTON", true, false);
            getLogger().end("Main selection performed");
        } else {
            getLogger().end(LogLevel.WARN, "selectLeftMain called but there are no items in the menu");
        }
    }

    private void selectLeftReturn() {
        getLogger().start("selectLeftReturn");
        if (items.size() > 0) {
            // Process previous selection
            if (leftIndex >= 0) {
                getLogger().debug("There is previous selection with index: ", leftIndex);
                // Cancel previous selection and redraw menu
                items.get(leftIndex).toggleSelected();
                fireListEvent("com.fentevik.intent.canmessage.POPUP_MENU_LEFT_CONTENT", items, false);
                getLogger().debug("Previous selection cancelled, left menu redrawn");
            }

            // Process Return
            leftIndex = -2;
            fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", true, false);
            getLogger().end("Return selection performed");
        } else {
            getLogger().end(LogLevel.WARN, "selectLeftReturn called but there are no items in the menu");
        }
    }

    /**
     * Same rules as selectLeftMain, applied to the open right list. Only the right list is
     * redrawn.
     */
    private void selectRightMain() {
        getLogger().start("selectRightMain");
        if (items.size() > 0) {
            if (rightLevel > 0 && openLeftIndex >= 0) {
                // Process previous selection
                if (rightIndex >= 0) {
                    // There is previous right selection
                    getLogger().debug("There is previous right selection with index: ", rightIndex);
                    if (items.get(openLeftIndex).getRightMenuItems() != null) {
                        // Cancel previous selection and redraw right menu
                        items.get(openLeftIndex).getRightMenuItems().get(rightIndex).toggleSelected();
                        drawRightMenu();
                        getLogger().debug("Previous selection cancelled, right menu redrawn");
                    } else {
                        getLogger().info("No right items found at index: ", openLeftIndex);
                    }
                }

                // Process Main
                rightIndex = -3;
                fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_MAIN_BUTTON", true, false);
                getLogger().end("Main selection performed");
            } else {
                getLogger().end(LogLevel.WARN, "selectRightMain called but there is no active right submenu or no left item selected");
            }
        } else {
            getLogger().end(LogLevel.WARN, "selectRightMain called but there are no items in the menu");
        }
    }

    private void selectRightReturn() {
        getLogger().start("selectRightReturn");
        if (items.size() > 0) {
            if (rightLevel > 0 && openLeftIndex >= 0) {
                // Process previous selection
                if (rightIndex >= 0) {
                    // There is previous right selection
                    getLogger().debug("There is previous right selection with index: ", rightIndex);
                    if (items.get(openLeftIndex).getRightMenuItems() != null) {
                        // Cancel previous selection and redraw right menu
                        items.get(openLeftIndex).getRightMenuItems().get(rightIndex).toggleSelected();
                        drawRightMenu();
                        getLogger().debug("Previous selection cancelled, right menu redrawn");
                    } else {
                        getLogger().info("No right items found at index: ", openLeftIndex);
                    }
                }

                // Process Return
                rightIndex = -2;
                fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", true, false);
                getLogger().end("Return selection performed");
            } else {
                getLogger().end(LogLevel.WARN, "selectRightReturn called but there is no active right submenu or no left item selected");
            }
        } else {
            getLogger().end(LogLevel.WARN, "selectRightReturn called but there are no items in the menu");
        }
    }

    /**
     * The handler and runnable exist only after this call, so ignoreMenu must not run before it.
     */
    @Override
    public void setService(CANService service) {
        super.setService(service);
        getLogger().start("setService");
        // Init handler
        handler = new Handler();
        // Init future tasks
        ignoreTask = new IgnoreMenuOffRunnable(this);
        getLogger().end();
    }

    /**
     * Get all possible display states where current menu is allowed
     *
     * @return all possible allowed display states
     */
    protected abstract EnumSet<MenuMode> getAllowedStates();

    /**
     * Get the Name of the current menu
     *
     * @return current menu name
     */
    protected abstract String getMenuName();

    /**
     * Get all possible menu IDs of the current menu
     *
     * @return all possible menu IDs
     */
    protected abstract Set<Byte> getMenuIds();

    /**
     * Set Icon of the current menu
     *
     * @param newIcon the new Icon
     */
    public void setIcon(String newIcon) {
        getLogger().start("setIcon", "newIcon: ", newIcon);
        icon = newIcon;
        sendStringIntent("com.fentevik.intent.canmessage.POPUP_MENU_ICON", newIcon, false, true);
        getLogger().end();
    }

    /**
     * Set Title of the current menu
     *
     * @param newTitle the new Title
     */
    public void setTitle(String newTitle) {
        getLogger().start("setTitle", "newTitle: ", newTitle);
        title = newTitle;
        sendStringIntent("com.fentevik.intent.canmessage.POPUP_MENU_TITLE", newTitle, false, true);
        getLogger().end();
    }

    /**
     * Get value of the last requested right submenu item number
     *
     * @return the lastRequestedRightSubmenuNumber
     */
    public byte getLastRequestedRightSubmenuNumber() {
        return lastRightSubmenuNumber;
    }

    /**
     * Ignore menu for a while
     */
    public void ignoreMenu() {
        getLogger().start("ignoreMenu");
        ignoring = true;
        // Requires setService to have run. An earlier pending run is removed, so the ignoring
        // lasts 500 ms from the latest call.
        handler.removeCallbacks(ignoreTask);
        handler.postDelayed(ignoreTask, 500);
        getLogger().end();
    }

    /**
     * Set menu inited to true and should be called after setting all necessary parameters
     */
    public void initMenu() {
        getLogger().start("initMenu");
        // Init menuIds, depending on current menu type
        menuIds = getMenuIds();
        menuInited = true;
        getLogger().end();
    }

    /**
     * Get menu inited variable
     *
     * @return menu inited value
     */
    public boolean isMenuInited() {
        return menuInited;
    }

    /**
     * Handles rightItemDown and leftItemDown menu events
     */
    protected void navigateDown() {
        getLogger().start("navigateDown");
        // Don't do anything if we have no items and thus no menu
        if (items.size() > 0) {
            if (rightLevel == 0) {
                // We are in left menu
                getLogger().debug("We are in left menu");
                // nothing is selected
                if (leftIndex == -1) {
                    getLogger().info("No item is selected - doing nothing");
                    // Return is selected
                } else if (leftIndex == -2) {
                    getLogger().debug("We are in Return - selecting the first menu item");

                    // Return sits above the first item, so moving down searches from index 0. If
                    // every item has empty text, Main is selected.
                    int index = skipLeftItem(0, true);
                    if (index >= 0) {
                        selectLeftItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectLeftMain();
                    }
                    // Main is selected
                } else if (leftIndex == -3) {
                    getLogger().debug("We are already in Main - doing nothing");
                    // Last item is selected and we should select Main button now
                } else if (leftIndex == items.size() - 1) {
                    getLogger().debug("We are in the last item and should select Main button now");

                    selectLeftMain();
                    // We are in the middle of the menu somewhere - just moving one item down
                } else {
                    getLogger().debug("We are in the middle of the menu - just moving one item down");

                    // The last-item test above compares against the last index, not the last item
                    // with text. With left texts "A", "B", "" and leftIndex 1, the search from 2
                    // finds nothing and Main is selected.
                    int index = skipLeftItem(leftIndex + 1, true);
                    if (index >= 0) {
                        selectLeftItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectLeftMain();
                    }
                }
            } else if (rightLevel > 0 && openLeftIndex >= 0) {
                // We are in some right menu
                getLogger().debug("We are in right menu");
                // nothing is selected
                if (rightIndex == -1) {
                    getLogger().info("No item is selected - doing nothing");
                    // Return is selected
                } else if (rightIndex == -2) {
                    getLogger().debug("We are in Return - selecting the first menu item");

                    // Moving down from Return searches the open right list from index 0, and falls
                    // back to Main.
                    int index = skipRightItem(0, true);
                    if (index >= 0) {
                        selectRightItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectRightMain();
                    }
                    // Main is selected
                } else if (rightIndex == -3) {
                    getLogger().debug("We are already in Main - doing nothing");
                    // Last item is selected and we should select Main button now
                } else if (items.get(openLeftIndex).getRightMenuItems() != null && rightIndex == items.get(openLeftIndex).getRightMenuItems().size() - 1) {
                    getLogger().debug("We are in the last item and should select Main button now");

                    selectRightMain();
                    // We are in the middle of the menu somewhere - just moving one item down
                } else if (items.get(openLeftIndex).getRightMenuItems() != null) {
                    getLogger().debug("We are in the middle of the menu - just moving one item down");

                    // Mirrors the left case: past the last item with text, Main is selected.
                    int index = skipRightItem(rightIndex + 1, true);
                    if (index >= 0) {
                        selectRightItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectRightMain();
                    }

                    // No items in right menu, something is wrong
                } else {
                    getLogger().info("No right items found at index: ", openLeftIndex);
                }
                getLogger().end();
            } else {
                getLogger().end(LogLevel.WARN, "navigateDown called but there is no active right submenu or no left item selected");
            }
        } else {
            getLogger().end(LogLevel.WARN, "navigateDown called but there are no items in the menu");
        }
    }

    /**
     * Handles rightItemUp and leftItemUp menu events
     */
    protected void navigateUp() {
        getLogger().start("navigateUp");
        // Don't do anything if we have no items and thus no menu
        if (items.size() > 0) {
            if (rightLevel == 0) {
                // We are in left menu
                getLogger().debug("We are in left menu");
                // Nothing is selected - doing nothing
                if (leftIndex == -1) {
                    getLogger().info("No item is selected - doing nothing");
                    // Return is selected - skipping
                } else if (leftIndex == -2) {
                    getLogger().debug("We are already in Return - doing nothing");
                    // Main is selected - selecting last item
                } else if (leftIndex == -3) {
                    getLogger().debug("We are in Main - selecting the last menu item");

                    // Main sits below the last item, so moving up searches back from the end. If
                    // every item has empty text, Return is selected.
                    int index = skipLeftItem(items.size() - 1, false);
                    if (index >= 0) {
                        selectLeftItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectLeftReturn();
                    }
                    // First item is selected - select Return button now
                } else if (leftIndex == 0) {
                    getLogger().debug("We are in the first item and should select Return button now");

                    selectLeftReturn();
                    // Just somewhere in the middle - moving one item up
                } else {
                    getLogger().debug("We are in the middle of the menu - just moving one item up");

                    // With texts "A", "", "C" and leftIndex 2, the search starts at 1, steps past
                    // the empty item and selects 0. With texts "", "B" and leftIndex 1 it finds
                    // nothing and selects Return.
                    int index = skipLeftItem(leftIndex - 1, false);
                    if (index >= 0) {
                        selectLeftItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectLeftReturn();
                    }
                }
            } else if (rightLevel > 0 && openLeftIndex >= 0) {
                // We are in some right menu
                getLogger().debug("We are in right menu");
                // Nothing is selected - doing nothing
                if (rightIndex == -1) {
                    getLogger().info("No item is selected - doing nothing");
                    // Return is selected - skipping
                } else if (rightIndex == -2) {
                    getLogger().debug("We are already in Return - doing nothing");
                    // Main is selected - selecting last item
                } else if (rightIndex == -3) {
                    getLogger().debug("We are in Main - selecting the last menu item");
                    if (items.get(openLeftIndex).getRightMenuItems() != null) {

                        // Moving up from Main searches back from the end of the open right list,
                        // and falls back to Return.
                        int index = skipRightItem(items.get(openLeftIndex).getRightMenuItems().size() - 1, false);
                        if (index >= 0) {
                            selectRightItem(index);
                        } else {
                            getLogger().debug("Could not find not skipped item");
                            selectRightReturn();
                        }
                    } else {
                        getLogger().info("No right items found at index: ", openLeftIndex);
                    }
                    // First item is selected - select Return button now
                } else if (rightIndex == 0) {
                    getLogger().debug("We are in the first item and should select Return button now");

                    selectRightReturn();
                    // Just somewhere in the middle - moving one item up
                } else {
                    getLogger().debug("We are in the middle of the menu - just moving one item up");

                    int index = skipRightItem(rightIndex - 1, false);
                    if (index >= 0) {
                        selectRightItem(index);
                    } else {
                        getLogger().debug("Could not find not skipped item");
                        selectRightReturn();
                    }
                }
                getLogger().end();
            } else {
                getLogger().end(LogLevel.WARN, "navigateUp called but there is no active right submenu or no left item selected");
            }
        } else {
            getLogger().end(LogLevel.WARN, "navigateUp called but there are no items in the menu");
        }
    }

    /**
     * Reset all data structures to the initial state
     */
    public void reset() {
        getLogger().start("reset");
        // Unlike resetMenu, this also forgets the display state.
        displayState = null;
        resetMenu();
        getLogger().end();
    }

    /**
     * Reset non-constant menu data.
     * Might be overridden in specific implementations to provide additional logic on reset.
     */
    protected void resetMenu() {
        getLogger().start("resetMenu");
        ignoring = false;
        // Once cleared, initMenu must run again after new items are added before sends resume.
        menuInited = false;
        rightLevel = 0;
        leftIndex = -1;
        rightIndex = -1;
        openLeftIndex = -1;
        rightMenuShown = false;
        // A new list replaces the old one, so any earlier reference to the old list keeps its
        // items.
        items = new ArrayList<>();
        lastRightSubmenuNumber = 0;
        title = "";
        icon = "";
        initLeftIndex = -1;
        menuId = -1;
        itemNumber = -1;
        // Reloaded so prepareClickItem still has a set while the menu is not inited.
        menuIds = getMenuIds();
        getLogger().end();
    }

    /**
     * Called when display state changes received. If the menu is inited and the new display state is not a menu state,
     * the menu is closed; if it is not allowed for the current menu, the menu is reset.
     *
     * @param event display state changed event
     */
    public void onEventRunningThread(DisplayStateEvent event) {
        getLogger().start("onEventRunningThread", "event: ", event);
        // Remember new state
        displayState = event.getNewDisplayState();
        // The old state is queried below only when menuInited is true, because && short-circuits.
        MenuMode oldDisplayState = event.getOldDisplayState();

        // If menu is already inited, check if old state is X_MENU
        if ((menuInited && oldDisplayState.isMenu())) {
            getLogger().info("Menu is inited and oldDisplayState is X_MENU");

            // Close the menu if the new state is not X_MENU, reset it if the new state is not allowed
            if (!displayState.isMenu()) {
                // menuInited is true here, so clickLeftReturn sends GO_BACK and then resets.
                getLogger().info("Display state has changed from ", oldDisplayState, " to ", displayState, ". Closing menu.");
                // Just emulate Return click
                clickLeftReturn();
            } else if (!getAllowedStates().contains(displayState)) {
                getLogger().info("Display state has changed from ", oldDisplayState, " to ", displayState, ". Resetting menu.");
                // Still a menu state, but not one this menu allows, so it resets without sending
                // GO_BACK.
                resetMenu();
            }
        } else {
            // If no menu is inited, continue checking in specific implementation
            getLogger().info("Menu is not inited or oldDisplayState is not X_MENU");
            // The base hook is empty, so without an override this branch only records
            // displayState.
            onDisplayStateChanged(event.getOldDisplayState(), displayState);
        }
        getLogger().end();
    }

    /**
     * Called when display state changes received. Should be implemented in specific menu implementation
     *
     * @param oldState old state
     * @param newState new state
     */
    protected void onDisplayStateChanged(MenuMode oldState, MenuMode newState) {
        // Override to implement logic
    }

    /**
     * Programmatically select first added item
     */
    public void selectFirstLeftItem() {
        getLogger().start("selectFirstLeftItem");

        // Don't do anything if we have no items and thus no menu
        if (items.size() > 0) {
            // Toggles item 0 and makes it the open item. It neither clears an earlier selection,
            // skips empty text, nor redraws.
            performSelectLeftItem(0);
            getLogger().end("First item selection performed");
        } else {
            getLogger().end(LogLevel.WARN, "selectFirstLeftItem called but there are no items in the menu");
        }
    }

    /**
     * Ask to show popup menu
     */
    public void showMenu() {
        getLogger().start("showMenu");
        // Posts the menu-name request first, then the show event, both on the shared EventBus.
        Bundle2 bundle = new Bundle2("cs_show_menu");
        bundle.putExtra("cs_param_menu_name", getMenuName());
        EventBus.getInstance().post(bundle);

        EventBus.getInstance().post(new ShowPopupMenuEvent());
        getLogger().end();
    }

    @Override
    protected LogEvent newEvent(String action) {
        return new LogEvent(action);
    }

    /**
     * Initialize list of right items according to received index
     *
     * @param leftItemNumber number of the left item whose right items are to be added
     * @param showNowFlag    0x60, if the right menu should be opened now
     * @param rightMenuType  right menu type
     * @return true, if right items have been inited successfully
     */
    public boolean initRightItems(byte leftItemNumber, byte showNowFlag, byte rightMenuType) {
        getLogger().start("initRightItems", String.format("leftItemNumber: %02X, showNowFlag: %02X, rightMenuType: %02X", leftItemNumber, showNowFlag, rightMenuType));
        if (items.size() > 0) {
            // initLeftIndex stays set until endRightItems, and addRightItem appends to this item
            // meanwhile. Duplicate numbers resolve to the first match.
            initLeftIndex = indexOfItem(items, leftItemNumber);
            if (initLeftIndex >= 0) {
                boolean showNow;

                switch (showNowFlag) {
                    // 0x60 opens the submenu now. 0x16 and any other value only attach it, and
                    // other values are also logged.
                    case (byte) 0x60:
                        showNow = true;
                        break;
                    case (byte) 0x16:
                        showNow = false;
                        break;
                    default:
                        getLogger().info(String.format("Unrecognized showNowFlag: %02X", showNowFlag));
                        showNow = false;

                }

                SubmenuType type = getPopupSubmenuType(rightMenuType);
                if (type != null) {
                    // Save this right menu only if we should show it
                    if (showNow) {
                        // Save new right menu's left index
                        openLeftIndex = initLeftIndex;
                    }
                    // openLeftIndex moved above only when showNow is set. The submenu type is
                    // stored on the item either way, so items can be attached to a left item that
                    // is not the open one.
                    items.get(initLeftIndex).setRightMenuType(type);
                    getLogger().end("returning true");
                    return true;
                }
                getLogger().end(LogLevel.WARN, String.format("Unrecognized rightMenuType: %02X - returning false", rightMenuType));
                return false;
            }
            getLogger().end(LogLevel.WARN, String.format("Wrong leftItemNumber: %02X - returning false", leftItemNumber));
            return false;
        }
        getLogger().end(LogLevel.WARN, "initRightItems called but there are no items in the menu - returning false");
        return false;
    }

    /**
     * Set new value of the last requested right submenu item number
     *
     * @param number the lastRequestedRightSubmenuNumber to set
     */
    public void setLastRequestedRightSubmenuNumber(byte number) {
        getLogger().start("setLastRequestedRightSubmenuNumber", String.format("value: %02X", number));
        lastRightSubmenuNumber = number;
        getLogger().end();
    }

    /**
     * Ends initing new right item list. Sets initLeftIndex to -1.
     */
    public void endRightItems() {
        getLogger().start("endRightItems");
        if (initLeftIndex >= 0) {
            initLeftIndex = -1;
        } else {
            getLogger().info("endRightItems called without successful init");
        }
        getLogger().end();
    }

    /**
     * Add new left item. Ignore if itemFlag is zero.
     *
     * @param number   the item number
     * @param itemFlag additional property
     * @param itemType item type
     * @param itemText item text
     */
    public void addLeftItem(byte number, byte itemFlag, byte itemType, String itemText) {
        getLogger().start("addLeftItem", String.format("itemNumber: %02X, itemFlag: %02X, itemType: %02X, itemText: %s", number, itemFlag, itemType, itemText));
        // The cast is needed because byte is signed. itemFlag holds -128 for 0x80 and would never
        // equal the int literal 128.
        if (itemFlag == (byte) 0x80) {
            MenuItemType type = getPopupMenuItemType(itemType);
            if (type != null) {
                items.add(new MenuItem(number, itemText, type));
                getLogger().end("Left item added");
            } else {
                getLogger().end(LogLevel.WARN, String.format("Unrecognized itemType: %02X", itemType));
            }
        } else if (itemFlag == 0x00) {
            getLogger().end("Skipping zero itemFlag");
        } else {
            getLogger().end(LogLevel.WARN, String.format("Unrecognized itemFlag: %02X", itemFlag));
        }
    }

    /**
     * Select item in the left menu by number, automatically deselecting previous selection
     *
     * @param number number of the new selected item
     */
    private void selectLeftItemByNumber(byte number) {
        // While Main or Return is highlighted, only that highlight is cleared and the number is
        // not looked up.
        getLogger().start("selectLeftItemByNumber", "number: ", number);
        if (items.size() > 0) {
            // Process Main
            if (leftIndex == -3) {
                getLogger().debug("Main was selected");
                fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_MAIN_BUTTON", false, false);
                // Process Return
            } else if (leftIndex == -2) {
                getLogger().debug("Return was selected");
                fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", false, false);
                // Process other items
            } else {
                int index = indexOfItem(items, number);
                getLogger().debug("New index found: ", index);
                if (index >= 0) {
                    // Process previous selection
                    if (leftIndex >= 0 && leftIndex != index) {
                        // There is previous left selection and it is not the same as new one
                        getLogger().debug("There is previous left selection with index: ", leftIndex, ", which is not equal to the new index");
                        // Cancel previous selection
                        items.get(leftIndex).toggleSelected();
                        getLogger().debug("Previous selection cancelled");
                    }

                    // Process new selection
                    if (leftIndex != index) {
                        // The old item was toggled off above only when it differs, so the same
                        // item is never toggled twice.
                        performSelectLeftItem(index);
                        getLogger().debug("New selection performed");
                    } else {
                        getLogger().debug("Previous selection is equal to current one - skipping");
                    }
                    // The menu should be drawn in all cases
                    drawMenu();
                    getLogger().end("Menu redrawn");
                } else {
                    getLogger().end(LogLevel.WARN, "No index found for number: ", number);
                }
            }
        } else {
            getLogger().end(LogLevel.WARN, "selectLeftItemByNumber called but there are no items in the menu");
        }
    }

    /**
     * Check parameters of received item click (type and menu identifier). Then show/hide popup menu/submenu or change items list if necessary
     *
     * @param menu        the menu identifier
     * @param number item number. Zero - 'Return' button, -2 - 'Main' button
     */
    public void prepareClickItem(byte menu, byte number) {
        getLogger().start("prepareClickItem", String.format("menuId: %02X, itemNumber: %02X", menu, number));
        // Stored before dispatch, so later state changes can tell which menu and item the display
        // last reported.
        menuId = menu;
        itemNumber = number;

        // 0x00 is the Return button and -2 (the byte 0xFE, logged as FE) is Main. Menu ID 2 is the
        // left menu and is tested before menuIds, so 2 never reaches the right-menu branches.
        if (number == 0x00) {
            // 'Return' button of left or right menu
            if (menu == 2) {
                clickLeftReturn();
            } else if (menuIds.contains(menu)) {
                clickRightReturn();
            } else {
                getLogger().info("Wrong menuId!");
            }
        } else if (number == -2) {
            // 'Main' button of left or right menu
            if (menu == 2 || menuIds.contains(menu)) {
                clickMain();
            } else {
                getLogger().info("Wrong menuId!");
            }
        } else {
            if (menu == 2) {
                selectLeftItemByNumber(number);
            } else if (menuIds.contains(menu)) {
                selectRightItemByNumber(number);
            } else {
                getLogger().info("Wrong menuId!");
            }
        }

        getLogger().end();
    }

    /**
     * Process send popup menu event.
     *
     * @param event corresponding event to process
     */
    public void onEventRunningThread(SendPopupMenuEvent event) {
        getLogger().start("onEventRunningThread", "Send popup menu event received: : ", event);

        // Send the menu only if it is inited
        if (menuInited) {
            // Replays the whole state for the display: the hidden-left flag, title, icon, then
            // both lists. Nothing is sent before initMenu.
            fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_HIDE_LEFT_MENU", rightMenuShown, false);
            fireStringEvent("com.fentevik.intent.canmessage.POPUP_MENU_TITLE", title, false);
            fireStringEvent("com.fentevik.intent.canmessage.POPUP_MENU_ICON", icon, false);
            drawMenu();
        }
        getLogger().end();
    }

    /**
     * Process left item state change
     *
     * @param leftItemNumber item number
     * @param itemState      new item state
     */
    public void changeLeftItemState(byte leftItemNumber, byte itemState) {
        getLogger().start("changeLeftItemState", String.format("itemNumber: %02X, itemState: %02X", leftItemNumber, itemState));

        // We are in right menu - we must hide right submenu
        if (menuId != 2 && rightLevel > 0) {
            getLogger().info("We are not in main menu - closing right submenu");
            // Any menuId other than 2, the -1 left by resetMenu included, runs clickRightReturn
            // and lowers rightLevel, but only while a right submenu is open.
            clickRightReturn();
            menuId = 2;
        }
        if (itemNumber != leftItemNumber) {
            getLogger().info("Wrong item is selected currently - selecting the correct one");
            // Automatically deselect previous selection
            selectLeftItemByNumber(leftItemNumber);
            itemNumber = leftItemNumber;
        }

        // Looked up again by number, because the selection above may not have run.
        int index = indexOfItem(items, leftItemNumber);
        getLogger().debug("New index found: ", index);
        if (index >= 0) {
            // itemState is decoded with the same table as item types, so an unrecognized state
            // passes null to toggleChecked.
            items.get(index).toggleChecked(getPopupMenuItemType(itemState));
            fireListEvent("com.fentevik.intent.canmessage.POPUP_MENU_LEFT_CONTENT", items, false);
            getLogger().end("Item clicked, state changed, left menu redrawn");
        } else {
            getLogger().end(LogLevel.WARN, "No index found for number: ", leftItemNumber);
        }
    }

    /**
     * Add new right item to the left item being inited
     *
     * @param number   the item number
     * @param itemFlag the item flag
     * @param itemType the item type
     * @param itemText the item text
     */
    public void addRightItem(byte number, byte itemFlag, byte itemType, String itemText) {
        getLogger().start("addRightItem", String.format("itemNumber: %02X, itemFlag: %02X, itemType: %02X, itemText: %s", number, itemFlag, itemType, itemText));
        if (items.size() > 0) {
            // If right items init was successful
            if (initLeftIndex >= 0) {
                // Same flag rules as addLeftItem: 0x80 adds the item, 0x00 is skipped silently,
                // and anything else is logged.
                if (itemFlag == (byte) 0x80) {
                    MenuItemType type = getPopupMenuItemType(itemType);
                    if (type != null) {
                        // Appends to the item chosen by initRightItems, which need not be the open
                        // one.
                        items.get(initLeftIndex).addRightMenuItem(new MenuItem(number, itemText, type));
                        getLogger().end("Right item added");
                    } else {
                        getLogger().end(LogLevel.WARN, String.format("Unrecognized itemType: %02X", itemType));
                    }
                } else if (itemFlag == 0x00) {
                    getLogger().end("Skipping zero itemFlag");
                } else {
                    getLogger().end(LogLevel.WARN, String.format("Unrecognized itemFlag: %02X", itemFlag));
                }
            } else {
                getLogger().end(LogLevel.WARN, "addRightItem called without successful init");
            }
        } else {
            getLogger().end(LogLevel.WARN, "addRightItem called but there are no items in the menu - returning false");
        }
    }

    /**
     * Select item in the left menu by index, automatically deselecting previous selection
     *
     * @param index index of the new selected item
     */
    private void selectLeftItem(int index) {
        // Always sets openLeftIndex and redraws both lists. In this class the index comes from
        // skipLeftItem, so the target has text.
        getLogger().start("selectLeftItem", "index: ", index);
        if (items.size() > 0) {
            // Process Main
            if (leftIndex == -3) {
                getLogger().debug("Main was selected");
                fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_MAIN_BUTTON", false, false);
                // Process Return
            } else if (leftIndex == -2) {
                getLogger().debug("Return was selected");
                fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", false, false);
                // Process previous selection
            } else if (leftIndex >= 0) {
                getLogger().debug("There is previous selection with index: ", leftIndex);
                // Cancel previous selection
                items.get(leftIndex).toggleSelected();
                getLogger().debug("Previous selection cancelled");
            }

            // Process new selection
            performSelectLeftItem(index);
            // The menu should be drawn in all cases
            drawMenu();
            getLogger().end("New selection performed, menu redrawn");
        } else {
            getLogger().end(LogLevel.WARN, "selectLeftItem called but there are no items in the menu");
        }
    }

    /**
     * Select item in the currently open right submenu by index, automatically deselecting previous selection
     *
     * @param index index of the new selected item
     */
    private void selectRightItem(int index) {
        getLogger().start("selectRightItem", "index: ", index);
        if (items.size() > 0) {
            if (rightLevel > 0 && openLeftIndex >= 0) {
                // Process Main
                if (rightIndex == -3) {
                    getLogger().debug("Main was selected");
                    fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_MAIN_BUTTON", false, false);
                    // Process Return
                } else if (rightIndex == -2) {
                    getLogger().debug("Return was selected");
                    fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_SELECT_RETURN", false, false);
                    // Process previous selection
                } else if (rightIndex >= 0) {
                    getLogger().debug("There is previous right selection with index: ", rightIndex);
                    if (items.get(openLeftIndex).getRightMenuItems() != null) {
                        // Cancel previous selection
                        items.get(openLeftIndex).getRightMenuItems().get(rightIndex).toggleSelected();
                        getLogger().debug("Previous selection cancelled");
                    } else {
                        getLogger().info("No right items found at index: ", openLeftIndex);
                    }
                }

                // Process new selection
                if (items.get(openLeftIndex).getRightMenuItems() != null) {
                    // The previous right highlight is cleared above before the new one is toggled
                    // on.
                    performSelectRightItem(index);
                    // The menu should be drawn in all cases
                    drawRightMenu();
                    getLogger().end("New selection performed, right menu redrawn");
                } else {
                    getLogger().end(LogLevel.WARN, "No right items found at index: ", openLeftIndex);
                }
            } else {
                getLogger().end(LogLevel.WARN, "selectRightItem called but there is no active right submenu or no left item selected");
            }
        } else {
            getLogger().end(LogLevel.WARN, "selectRightItem called but there are no items in the menu");
        }
    }

    /**
     * Process right item state change
     *
     * @param leftItemNumber  opened left menu position
     * @param rightItemNumber right item number
     * @param itemState        new item state
     */
    public void changeRightItemState(byte leftItemNumber, byte rightItemNumber, byte itemState) {
        getLogger().start("changeRightItemState", String.format("leftItemNumber: %02X, rightItemNumber: %02X, itemState: %02X", leftItemNumber, rightItemNumber, itemState));
        // leftItemNumber is only logged. The lookup uses the currently open right list, so
        // openLeftIndex must be 0 or more.
        if (items.get(openLeftIndex).getRightMenuItems() != null) {
            int index = indexOfItem(items.get(openLeftIndex).getRightMenuItems(), rightItemNumber);
            getLogger().debug("New right index found: ", index);
            if (index >= 0) {
                items.get(openLeftIndex).getRightMenuItems().get(index).toggleChecked(getPopupMenuItemType(itemState));
                drawRightMenu();
                getLogger().end("Item clicked, state changed, right menu redrawn");
            } else {
                getLogger().end(LogLevel.WARN, "No right index found for number: ", rightItemNumber);
            }
        } else {
            getLogger().end(LogLevel.WARN, "No right items found at index: ", openLeftIndex);
        }
    }

    /**
     * Process enter right submenu
     *
     * @param leftItemNumber  opened left menu position
     * @param rightItemNumber right item number
     */
    public void enterRightMenu(byte leftItemNumber, byte rightItemNumber) {
        getLogger().start("enterRightMenu", String.format("leftItemNumber: %02X, rightItemNumber: %02X", leftItemNumber, rightItemNumber));

        // We are in right menu - we must hide right submenu
        if (menuId != 2 && rightLevel > 0) {
            getLogger().info("We are not in main menu - closing right submenu");
            // Coming from a right menu, this decrement and the increment below cancel out, so
            // moving between submenus keeps the same rightLevel.
            clickRightReturn();
            menuId = 2;
        }
        if (itemNumber != leftItemNumber) {
            getLogger().info("Wrong item is selected currently - selecting the correct one");
            selectLeftItemByNumber(leftItemNumber);
            itemNumber = leftItemNumber;
        }

        // rightLevel must be raised before selectRightItemByNumber, which does nothing while
        // rightLevel is 0.
        rightLevel++;
        rightMenuShown = true;
        fireBooleanEvent("com.fentevik.intent.canmessage.POPUP_MENU_HIDE_LEFT_MENU", true, false);
        getLogger().debug("Item clicked, entered submenu, new level is: ", rightLevel);
        selectRightItemByNumber(rightItemNumber);
        getLogger().end();
    }

    /**
     * Convert raw item type to MenuItemType enum representation
     *
     * @param itemType raw item type
     * @return item type or null, if unrecognized
     */
    protected MenuItemType getPopupMenuItemType(byte itemType) {
        getLogger().start("getPopupMenuItemType", String.format("itemType: %02X", itemType));

        MenuItemType type;
        // Any value not listed, such as 0x01 or 0x03, gives null. addLeftItem and addRightItem
        // then drop the item.
        switch (itemType) {
            case 0x00:
                type = MenuItemType.SIMPLE;
                break;
            case 0x02: // 'checkbox, deselected'
                type = MenuItemType.CHECKBOX;
                break;
            case (byte) 0x0A: // 'checkbox, selected'
                type = MenuItemType.CHECKBOX_CHECKED;
                break;
            // Each listed pair (0x12/0x13, 0x1A/0x1B, 0x24/0x25, 0x2C/0x2D) differs only in its
            // lowest bit and maps to one type.
            case 0x12: // 'checkbox, deselected'
            case 0x13: // 'checkbox, deselected'
                type = MenuItemType.CHECKBOX;
                break;
            case (byte) 0x1A: // 'checkbox, selected'
            case (byte) 0x1B: // 'checkbox, selected'
                type = MenuItemType.CHECKBOX_CHECKED;
                break;
            case (byte) 0x24: // 'radio, deselected'
            case (byte) 0x25: // 'radio, deselected'
                type = MenuItemType.RADIO;
                break;
            case (byte) 0x2C: // 'radio, selected'
            case (byte) 0x2D: // 'radio, selected'
                type = MenuItemType.RADIO_CHECKED;
                break;
            default:
                type = null;
                break;
        }
        getLogger().end("return type: ", type);
        return type;
    }

    /**
     * Convert raw submenu type to SubmenuType enum representation
     *
     * @param submenuType raw submenu type
     * @return submenu type or null, if unrecognized
     */
    protected SubmenuType getPopupSubmenuType(byte submenuType) {
        getLogger().start("getPopupSubmenuType", String.format("submenuType: %02X", submenuType));

        SubmenuType type;
        // Null makes initRightItems return false.
        switch (submenuType) {
            case 0x01:
                type = SubmenuType.SUBMENU;
                break;
            case 0x07:
                type = SubmenuType.NO_SUBMENU;
                break;
            default:
                type = null;
                break;
        }
        getLogger().end("return type: ", type);
        return type;
    }

    /**
     * Select item in the opened right menu by index
     *
     * @param index item index
     */
    private void performSelectRightItem(int index) {
        // Does no null or bounds check: openLeftIndex must be 0 or more, its right list non-null
        // and index inside it. The caller must first clear the previous right selection.
        getLogger().start("performSelectRightItem", "index: ", index);

        items.get(openLeftIndex).getRightMenuItems().get(index).toggleSelected();
        rightIndex = index;
        getLogger().end();
    }

    /**
     * Select item in the left menu by index
     *
     * @param index item index
     */
    private void performSelectLeftItem(int index) {
        // Selecting a left item also makes it the open left item, whose right list drawRightMenu
        // sends.
        getLogger().start("performSelectLeftItem", "index: ", index);

        items.get(index).toggleSelected();
        openLeftIndex = index;
        leftIndex = index;
        getLogger().end();
    }

    /**
     * Find the nearest right item, starting at the index given, that should not be skipped.
     *
     * @param index     current item index
     * @param direction direction: true - down, false - up
     * @return index of the item found, or -1 if there is none
     */
    private int skipRightItem(int index, boolean direction) {
        // Finds the nearest right item with text, and the start index itself is checked first. It
        // reads the open right list with no null check, so openLeftIndex must be 0 or more and
        // that list must be non-null. Example: right texts "A", "", "C" from index 1 down returns
        // 2, and up returns 0.
        getLogger().start("skipRightItem", "index: ", index, ", direction: ", direction);

        if (direction) {
            getLogger().debug("We are moving down");
            while (index <= items.get(openLeftIndex).getRightMenuItems().size() - 1) {
                if (!items.get(openLeftIndex).getRightMenuItems().get(index).isTextEmpty()) {
                    getLogger().end("Found index: ", index, " - returning");
                    return index;
                }
                index++;
            }
            getLogger().end("Didn't find index - returning -1");
            return -1;
        } else {
            getLogger().debug("We are moving up");
            while (index >= 0) {
                if (!items.get(openLeftIndex).getRightMenuItems().get(index).isTextEmpty()) {
                    getLogger().end("Found index: ", index, " - returning");
                    return index;
                }
                index--;
            }
            getLogger().end("Didn't find index - returning -1");
            return -1;
        }
    }

    /**
     * Find the nearest left item, starting at the index given, that should not be skipped.
     *
     * @param index     current item index
     * @param direction direction: true - down, false - up
     * @return index of the item found, or -1 if there is none
     */
    private int skipLeftItem(int index, boolean direction) {
        // Same search over the left list, with the start index checked first and "skipped" meaning
        // isTextEmpty. Example: texts "", "B" from index 0 down returns 1, and up returns -1. A
        // start past either end returns -1 at once.
        getLogger().start("skipLeftItem", "index: ", index, ", direction: ", direction);

        if (direction) {
            getLogger().debug("We are moving down");
            while (index <= items.size() - 1) {
                if (!items.get(index).isTextEmpty()) {
                    getLogger().end("Found index: ", index, " - returning");
                    return index;
                }
                index++;
            }
            getLogger().end("Didn't find index - returning -1");
            return -1;
        } else {
            getLogger().debug("We are moving up");
            while (index >= 0) {
                if (!items.get(index).isTextEmpty()) {
                    getLogger().end("Found index: ", index, " - returning");
                    return index;
                }
                index--;
            }
            getLogger().end("Didn't find index - returning -1");
            return -1;
        }
    }

    /**
     * Finds index of item with the number specified in the list provided
     *
     * @param items  list of items to search in
     * @param number number registered for the item
     * @return index of item or -1, if no item with this number was found in the list provided
     */
    private int indexOfItem(List<MenuItem> items, byte number) {
        // The parameter shadows the field. An empty list gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getNumber() == number) {
                return i;
            }
        }
        return -1;
    }
}
