/*
 * Drives the audio popup panel as a single shared instance of PopupMenu. When the display state
 * moves into one of the two audio states, it reads the stored head-unit type and rebuilds and
 * shows the panel only for "cd30_mp3". Building sets the title and icon, adds one item on the left
 * and one on the right, and hands the finished panel to the base class. The panel claims no menu
 * ids and maps every submenu and item type to one fixed value.
 */
package com.fentevik.carservice.menu;

import com.droidoncar.core.R;
import com.fentevik.carservice.util.MenuItemType;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.SubmenuType;
import com.fentevik.carservice.util.logging.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles car service audio panel.
 *
 */
@SuppressWarnings("unused")
public class AudioMenu extends PopupMenu {

    private final static Logger log = new Logger(AudioMenu.class);

    // Singleton pattern:
    private static volatile AudioMenu instance = null;
    private static final Object lock = new Object();

    private AudioMenu() {
        // Private constructor is required to prevent instantiation of objects
    }

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside the lock stops two threads that both saw null from creating two instances.
     */
    public static AudioMenu getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AudioMenu();
                }
            }
        }
        return instance;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected String getMenuName() {
        return "Audio";
    }

    /**
     * The submenu byte is ignored, so every submenu type resolves to NO_SUBMENU.
     */
    @Override
    protected SubmenuType getPopupSubmenuType(byte submenuType) {
        log.start("getPopupSubmenuType");
        log.end("return type: NO_SUBMENU");
        return SubmenuType.NO_SUBMENU;
    }

    @Override
    protected EnumSet<MenuMode> getAllowedStates() {
        // The panel counts as open only in these two states; onDisplayStateChanged checks the same
        // pair by hand.
        return EnumSet.of(MenuMode.AUDIO_MENU, MenuMode.AUDIO_MENU_SERVICE_WINDOW);
    }

    @Override
    protected Set<Byte> getMenuIds() {
        // A fresh empty set is returned on each call, so this panel claims no menu ids.
        return new HashSet<>();
    }

    @Override
    public void showMenu() {
        log.start("showMenu");

        // The panel is rebuilt from initMenu on every call, and super.showMenu runs last so the
        // base class shows the finished title, icon and items.
        initMenu();

        rightMenuShown = true;
        setTitle(service.getString(R.string.audio_settings));
        setIcon("\ue336");

        addLeftItem((byte) 0x01, (byte) 0x80, (byte) 0x00, "EHU");

        // Right-hand items must sit between initRightItems and endRightItems; here the right side
        // gets the same single item as the left, with the same bytes and text.
        initRightItems((byte) 0x01, (byte) 0x60, (byte) 0x00);
        addRightItem((byte) 0x01, (byte) 0x80, (byte) 0x00, "EHU");
        endRightItems();

        super.showMenu();

        log.end();
    }

    /**
     * Every item type byte maps to EHU, whatever its value.
     */
    @Override
    protected MenuItemType getPopupMenuItemType(byte itemType) {
        log.start("getPopupMenuItemType");
        log.end("return type: EHU");
        return MenuItemType.EHU;
    }

    @Override
    protected void onDisplayStateChanged(MenuMode oldDisplayState, MenuMode newDisplayState) {
        log.start("displayStateChanged", "oldDisplayState: ", oldDisplayState,
                ", newDisplayState: ", newDisplayState);

        // Only an entry from outside the audio states counts: CLIMATE_MENU to AUDIO_MENU shows the
        // panel, but AUDIO_MENU to AUDIO_MENU_SERVICE_WINDOW does nothing.
        if (oldDisplayState != MenuMode.AUDIO_MENU &&
                oldDisplayState != MenuMode.AUDIO_MENU_SERVICE_WINDOW) {
            if (newDisplayState == MenuMode.AUDIO_MENU ||
                    newDisplayState == MenuMode.AUDIO_MENU_SERVICE_WINDOW) {
                log.debug("Display state has just changed to AUDIO_MENU - checking stock EHU type");
                // The default "none" means an unset preference never shows the panel; only the
                // exact string "cd30_mp3" does.
                if ("cd30_mp3".equals(preferences.getString("ehu_type", "none"))) {
                    log.verbose("EHU type is CD30/CD30MP3 - showing menu");
                    showMenu();
                } else {
                    log.verbose("EHU type is not CD30/CD30MP3 - to be implemented later");
                }
            }
        }

        log.end();
    }
}
