/*
 * Drives the climate popup panel as a single shared instance of PopupMenu. It is open in the two
 * climate display states and claims menu ids 0x10 and 0x30. Climate wheel rotation sensor events
 * move the selection up or down, but only once the menu is initialised and the display state is
 * one of the climate states.
 */
package com.fentevik.carservice.menu;

import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.logging.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles car service climate panel.
 *
 */
@SuppressWarnings("unused")
public class ClimateMenu extends PopupMenu {

    private final static Logger log = new Logger(ClimateMenu.class);

    // Singleton pattern:
    private static volatile ClimateMenu instance = null;
    private static final Object lock = new Object();

    private ClimateMenu() {
        // Private constructor is required to prevent instantiation of objects
    }

    public static ClimateMenu getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ClimateMenu();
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
        return "Climate";
    }

    @Override
    protected EnumSet<MenuMode> getAllowedStates() {
        return EnumSet.of(MenuMode.CLIMATE_MENU, MenuMode.CLIMATE_MENU_SERVICE_WINDOW);
    }

    @Override
    protected Set<Byte> getMenuIds() {
        // A new set holding the two ids is built on each call.
        Set<Byte> menuIds = new HashSet<>();
        menuIds.add((byte) 0x10);
        menuIds.add((byte) 0x30);
        return menuIds;
    }

    /**
     * Sensor events with any other action fall through to the end log without effect.
     */
    public void onEventRunningThread(SensorEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        if ("com.fentevik.intent.canmessage.CLIMATE_WHEEL_ROTATION".equals(event.getAction())) {
            log.verbose("Climate wheel rotation event received");
            // Both the initialised flag and a climate display state are required; if either check
            // fails, the same message is logged.
            if (menuInited) {
                // displayState is read once into a local, so both comparisons test the same value.
                MenuMode currentState = displayState;
                if (currentState == MenuMode.CLIMATE_MENU ||
                        currentState == MenuMode.CLIMATE_MENU_SERVICE_WINDOW) {
                    // Only exact steps act: -1 moves up and 1 moves down, while any other value,
                    // such as 0 or 2, only logs a warning.
                    if (event.getIntValue() == -1) {
                        navigateUp();
                    } else if (event.getIntValue() == 1) {
                        navigateDown();
                    } else {
                        log.warn("Unexpected event value");
                    }
                } else {
                    log.verbose("Ignoring wheel rotation because climate menu is not open.");
                }
            } else {
                log.verbose("Ignoring wheel rotation because climate menu is not open.");
            }
        }
        log.end();
    }
}
