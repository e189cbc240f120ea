/*
 * Tracks vehicle state decoded from CAN data in one shared instance: key battery, fluid warnings,
 * front and rear lamp flags and the current display menu mode. Each setter compares new values
 * with stored ones and returns early when nothing changed; otherwise it stores them and fires an
 * event carrying the state. setDisplayState maps raw menu bytes to a MenuMode. On display on or
 * off it may start or stop the GUI and pause music through EhuStateManager, then posts a
 * DisplayStateEvent and sends the mode's ordinal. An ACC_STATUS event reporting no power clears
 * the sensor state through reset.
 */
package com.fentevik.carservice.menu;

import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.DisplayStateEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.event.SettingEvent;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

/*
 * Manages state of the vehicle.
 */
public final class VehicleStateManager extends EventDispatcher<SettingEvent> {

    private static final Logger log = new Logger(VehicleStateManager.class);

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance that
     * another thread published.
     */
    private static volatile VehicleStateManager instance = null;
    private static final Object lock = new Object();

    private boolean keyBatteryState;
    /**
     * Raw bytes from the last setFluidLevels call, written on every call even when the decoded
     * flags do not change.
     */
    private byte[] fluidBytes = new byte[2]; // washing water, coolant
    /**
     * Index order matters: isWashingWaterLow reads 0, isCoolantLow reads 1, and this array itself
     * is the payload of FLUID_LEVELS_STATE.
     */
    private boolean[] fluidStates = new boolean[2]; // washing water low, coolant low
    /**
     * Indexes follow the parameter order of setFrontLampsStates. The array itself is the event
     * payload, so receivers rely on positions.
     */
    private boolean[] frontLampsStates = new boolean[10]; // turnL, turnR, fogL, fogR, hBeamL, hBeamR, lBeamL, lBeamR, pLightL, pLightR
    /**
     * Indexes follow the parameter order of setRearLampsStates and are likewise read by position
     * from the event payload.
     */
    private boolean[] rearLampsStates = new boolean[11]; // brakeL, brakeR, turnL, turnR, rLightL, rLightR, pLightL, pLightR, brakeCntl, fogL, fogR

    /**
     * Null until the first recognized display message. reset does not clear it, so it survives a
     * power-off.
     */
    private MenuMode displayState;

    // private constructor suppresses default public constructor
    private VehicleStateManager() {
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static VehicleStateManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new VehicleStateManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    public boolean isCoolantLow() {
        return fluidStates[1];
    }

    public boolean isWashingWaterLow() {
        return fluidStates[0];
    }

    public boolean isDisplayActive() {
        // Reports false before any recognized display message; after that, MenuMode.isMenu
        // decides.
        return displayState != null && displayState.isMenu();
    }

    /*
     * Resets VehicleStateManager.
     * It clears the key battery, fluid level and lamp states.
     */
    public void reset() {
        log.start("reset");
        // Fresh arrays replace the old ones and no event fires, so listeners keep the last values
        // until the next update that differs from the cleared state.
        keyBatteryState = false;
        fluidBytes = new byte[2];
        frontLampsStates = new boolean[10];
        fluidStates = new boolean[2];
        rearLampsStates = new boolean[11];
        log.end();
    }

    /*
     * Processes incoming event.
     *
     * @param event
     *            Received event
     */
    public void onEventRunningThread(final SensorEvent event) throws InterruptedException {
        log.start("onEventRunningThread", "event: ", event);
        if ("com.fentevik.intent.canmessage.ACC_STATUS".equals(event.getAction())) {
            log.verbose("acc status event received");
            // Only a false value resets; a true ACC status changes nothing here.
            if (!event.getBooleanValue()) { // No power state - reset
                reset();
            }
        }
        log.end();
    }

    public void setDisplayState(final byte menuId, final byte privateMenuFlag, final byte stateFlag,
                                final byte serviceWindowInfo1, final byte serviceWindowInfo2, final byte serviceWindowInfo3) {
        log.start("setDisplayState", String.format("menuId: %02X, privateMenuFlag: %02X, stateFlag: %02X, serviceWindowInfo1: %02X, serviceWindowInfo2: %02X, serviceWindowInfo3: %02X",
                menuId, privateMenuFlag, stateFlag, serviceWindowInfo1, serviceWindowInfo2, serviceWindowInfo3));
        MenuMode newDisplayState;
        // Each branch yields a MenuMode or null, and null means the message is logged and ignored.
        // Most menus choose the plain mode when all three service-window bytes are zero, and the
        // _SERVICE_WINDOW variant otherwise. Example: menuId 4, privateMenuFlag 8 and info bytes
        // 0, 0, 1 give BC_MENU_SERVICE_WINDOW.
        switch (menuId) {
            case 4: // BC menu
                if (privateMenuFlag == 8) {
                    newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                            MenuMode.BC_MENU : MenuMode.BC_MENU_SERVICE_WINDOW;
                } else {
                    newDisplayState = null;
                }
                break;
            case 7: // Phone menu
                // The (byte) casts are needed: byte values are signed, so a comparison with plain
                // 0xC8 (200) could never match.
                if (stateFlag == 0x0A || stateFlag == (byte) 0xC8) {
                    // One matching info byte is enough. Example: menuId 7, stateFlag 0x0A and
                    // info1 0x70 give PHONE_CALL whatever the other two bytes are.
                    if (serviceWindowInfo1 == 0x70 || serviceWindowInfo2 == 0x50 || serviceWindowInfo3 == (byte) 0xA0) {
                        newDisplayState = MenuMode.PHONE_CALL;
                    } else {
                        newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                                MenuMode.PHONE_MENU : MenuMode.PHONE_MENU_SERVICE_WINDOW;
                    }
                } else {
                    newDisplayState = null;
                }
                break;
            case 10: // Climate menu
                if (stateFlag == 0x0A || stateFlag == (byte) 0xC8) {
                    newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                            MenuMode.CLIMATE_MENU : MenuMode.CLIMATE_MENU_SERVICE_WINDOW;
                } else {
                    newDisplayState = null;
                }
                break;
            case 13: // Settings menu
                if (privateMenuFlag == 8) {
                    newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                            MenuMode.SETTINGS_MENU : MenuMode.SETTINGS_MENU_SERVICE_WINDOW;
                } else {
                    newDisplayState = null;
                }
                break;
            case 12: // Audio menu
                // In the audio menu the state flag picks the mode: 0xBE the audio menu, 0xC8 or
                // 0x0A the normal display, and 0xE6 off. With 0xE6, a non-zero info byte yields
                // NORMAL instead of OFF.
                switch (stateFlag) {
                    case (byte) 0xBE:
                        newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                                MenuMode.AUDIO_MENU : MenuMode.AUDIO_MENU_SERVICE_WINDOW;
                        break;
                    case (byte) 0xC8:
                    case 0x0A:
                        newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                                MenuMode.NORMAL : MenuMode.SERVICE_WINDOW;
                        break;
                    case (byte) 0xE6:
                        newDisplayState = (serviceWindowInfo1 == 0 && serviceWindowInfo2 == 0 && serviceWindowInfo3 == 0) ?
                                MenuMode.OFF : MenuMode.NORMAL;
                        break;
                    default:
                        newDisplayState = null;
                        break;
                }
                break;
            default:
                newDisplayState = null;
                break;
        }
        if (newDisplayState == null) {
            log.end(LogLevel.WARN, String.format("Unrecognized Display State message: menuOpenFlag: %02X, privateMenuFlag: %02X, stateFlag: %02X, serviceWindowInfo1: %02X, " +
                            "serviceWindowInfo2: %02X, serviceWindowInfo3: %02X", menuId, privateMenuFlag, stateFlag, serviceWindowInfo1, serviceWindowInfo2,
                    serviceWindowInfo3));
            return;
        }
        // A repeat of the current mode ends here, so the on/off handling and the events below run
        // only on a change.
        if (newDisplayState.equals(displayState)) {
            log.end("newDisplayState = displayState - returning");
            return;
        }
        // Counts as switching on when the old mode was OFF, or when no mode was known yet and the
        // new one is not OFF. Going from null straight to OFF takes the switch-off branch instead.
        if (displayState == MenuMode.OFF || (displayState == null && newDisplayState != MenuMode.OFF)) { // Off -> On
            log.debug("Display was just switched on - checking if we should launch Car Display...");
            boolean autoLaunchEnabled = preferences.getBoolean("launch_gui_on_display_on", true);
            if (autoLaunchEnabled) {
                log.debug("Starting GUI automatically on display on...");
                // The flag is set only for the duration of this call and lowered right after,
                // leaving it false for every other event from this instance.
                useSimpleEvents = true;
                fireSimpleEvent("com.fentevik.intent.service.SERVICE_START_GUI", false);
                useSimpleEvents = false;
            } else {
                log.debug("Auto launch Car Display is disabled - ignoring display on");
            }
            // The default display type is gid_cid. In tid_bid mode, the decoded mode is replaced
            // with NORMAL on display on, after the GUI start above.
            if ("tid_bid".equals(preferences.getString("display_type", "gid_cid"))) { // TID/BID mode
                log.debug("Display type is TID/BID - setting newDisplayState to NORMAL");
                newDisplayState = MenuMode.NORMAL;
            }
        } else if (newDisplayState == MenuMode.OFF) { // On -> Off
            log.debug("Display was just switched off - checking if we should stop Car Display...");
            boolean autoStopEnabled = preferences.getBoolean("stop_gui_on_display_off", true);
            if (autoStopEnabled) {
                log.debug("Stopping GUI automatically on display off...");
                useSimpleEvents = true;
                fireSimpleEvent("com.fentevik.intent.service.SERVICE_STOP_GUI", false);
                useSimpleEvents = false;
            } else {
                log.debug("Auto stop Car Display is disabled - ignoring display off");
            }
            log.debug("Auto-pausing music if needed...");
            // Music pause is attempted on every switch-off, whatever the stop setting, subject to
            // the settings pauseMusic checks itself.
            EhuStateManager.getInstance().pauseMusic();
        }
        // The old mode is captured before the overwrite so the DisplayStateEvent carries both
        // modes.
        final MenuMode oldDisplayState = displayState;
        displayState = newDisplayState;
        log.info("New display state: " + newDisplayState.toString());
        EventBus.getInstance().post(new DisplayStateEvent(oldDisplayState, newDisplayState));
        // The ordinal depends on MenuMode's declaration order, so reordering the enum changes the
        // number receivers get.
        sendIntIntent("com.fentevik.intent.canmessage.DISPLAY_STATE", newDisplayState.ordinal(), false, false);
        showToast("New display state: " + newDisplayState.toString());
        log.end();
    }

    @Override
    protected SettingEvent newEvent(final String action) {
        return new SettingEvent(action);
    }

    public void setKeyBatteryState(final boolean newKeyBatteryState) {
        log.start("setKeyBatteryState", "newKeyBatteryState: ", newKeyBatteryState);
        // The stored value starts false, so a first false report fires nothing.
        if (newKeyBatteryState == keyBatteryState) {
            log.end("newKeyBatteryState = keyBatteryState - returning");
            return;
        }
        keyBatteryState = newKeyBatteryState;
        fireBooleanEvent("com.fentevik.intent.canmessage.KEY_BATTERY_STATE", keyBatteryState, false);
        log.end();
    }

    public void setFluidLevels(final byte washingWaterByte, final byte coolantByte) {
        log.start("setFluidLevelsBytes", String.format("byte0: %02X, byte1: %02X", washingWaterByte, coolantByte));
        fluidBytes[0] = washingWaterByte;
        fluidBytes[1] = coolantByte;
        // coolantLow is bit 3 of coolantByte and washingWaterLow is bit 7 of washingWaterByte.
        // Example: 0x80 and 0x00 give washingWaterLow true and coolantLow false.
        final boolean coolantLow = (coolantByte & 0x8) != 0;
        final boolean washingWaterLow = (washingWaterByte & 0x80) != 0;
        // Only the two decoded flags decide whether to fire. Changes in other bits are kept in
        // fluidBytes but fire no event.
        if (fluidStates[0] == washingWaterLow && fluidStates[1] == coolantLow) {
            log.end("levelsStates did not change - returning");
            return;
        }
        fluidStates[0] = washingWaterLow;
        fluidStates[1] = coolantLow;
        fireObjectEvent("com.fentevik.intent.canmessage.FLUID_LEVELS_STATE", fluidStates, false);
        log.end();
    }


    public void setFrontLampsStates(final boolean turnLeftFlag, final boolean turnRightFlag, final boolean fogLeftFlag, final boolean fogRightFlag,
                                    final boolean highBeamLeftFlag, final boolean highBeamRightFlag, final boolean lowBeamLeftFlag,
                                    final boolean lowBeamRightFlag, final boolean parkingLightLeftFlag, final boolean parkingLightRightFlag) {
        log.start("setFrontLampsStates",
                "turnLeftFlag: ", turnLeftFlag, ", turnRightFlag: ", turnRightFlag,
                ", fogLeftFlag: ", fogLeftFlag, ", fogRightFlag: ", fogRightFlag,
                ", highBeamLeftFlag: ", highBeamLeftFlag, ", highBeamRightFlag: ", highBeamRightFlag,
                ", lowBeamLeftFlag: ", lowBeamLeftFlag, ", lowBeamRightFlag: ", lowBeamRightFlag,
                ", parkingLightLeftFlag: ", parkingLightLeftFlag, ", parkingLightRightFlag: ", parkingLightRightFlag);
        // All ten flags must match to skip. Any single difference stores all ten and fires one
        // event with the full array.
        if (frontLampsStates[0] == turnLeftFlag && frontLampsStates[1] == turnRightFlag &&
                frontLampsStates[2] == fogLeftFlag && frontLampsStates[3] == fogRightFlag &&
                frontLampsStates[4] == highBeamLeftFlag && frontLampsStates[5] == highBeamRightFlag &&
                frontLampsStates[6] == lowBeamLeftFlag && frontLampsStates[7] == lowBeamRightFlag &&
                frontLampsStates[8] == parkingLightLeftFlag && frontLampsStates[9] == parkingLightRightFlag) {
            log.end("frontLampsStates did not change - returning");
            return;
        }
        frontLampsStates[0] = turnLeftFlag;
        frontLampsStates[1] = turnRightFlag;
        frontLampsStates[2] = fogLeftFlag;
        frontLampsStates[3] = fogRightFlag;
        frontLampsStates[4] = highBeamLeftFlag;
        frontLampsStates[5] = highBeamRightFlag;
        frontLampsStates[6] = lowBeamLeftFlag;
        frontLampsStates[7] = lowBeamRightFlag;
        frontLampsStates[8] = parkingLightLeftFlag;
        frontLampsStates[9] = parkingLightRightFlag;
        fireObjectEvent("com.fentevik.intent.canmessage.FRONT_LAMPS_STATE", frontLampsStates, false);
        log.end();
    }

    public void setRearLampsStates(final boolean brakeLeftFlag, final boolean brakeRightFlag, final boolean turnLeftFlag,
                                   final boolean turnRightFlag, final boolean reverseLightLeftFlag, final boolean reverseLightRightFlag,
                                   final boolean parkingLightLeftFlag, final boolean parkingLightRightFlag, final boolean brakeCenterFlag,
                                   final boolean fogLeftFlag, final boolean fogRightFlag) {
        log.start("setRearLampsStates",
                "brakeLeftFlag: ", brakeLeftFlag, ", brakeRightFlag: ", brakeRightFlag,
                ", turnLeftFlag: ", turnLeftFlag, ", turnRightFlag: ", turnRightFlag,
                ", reverseLightLeftFlag: ", reverseLightLeftFlag, ", reverseLightRightFlag: ", reverseLightRightFlag,
                ", parkingLightLeftFlag: ", parkingLightLeftFlag, ", parkingLightRightFlag: ", parkingLightRightFlag,
                ", brakeCenterFlag: ", brakeCenterFlag, ", fogLeftFlag: ", fogLeftFlag, ", fogRightFlag: ", fogRightFlag);
        // Same rule with eleven flags. Here the turn lights sit at indexes 2 and 3, not 0 and 1 as
        // in the front array.
        if (rearLampsStates[0] == brakeLeftFlag && rearLampsStates[1] == brakeRightFlag &&
                rearLampsStates[2] == turnLeftFlag && rearLampsStates[3] == turnRightFlag &&
                rearLampsStates[4] == reverseLightLeftFlag && rearLampsStates[5] == reverseLightRightFlag &&
                rearLampsStates[6] == parkingLightLeftFlag && rearLampsStates[7] == parkingLightRightFlag &&
                rearLampsStates[8] == brakeCenterFlag && rearLampsStates[9] == fogLeftFlag && rearLampsStates[10] == fogRightFlag) {
            log.end("rearLampsStates did not change - returning");
            return;
        }
        rearLampsStates[0] = brakeLeftFlag;
        rearLampsStates[1] = brakeRightFlag;
        rearLampsStates[2] = turnLeftFlag;
        rearLampsStates[3] = turnRightFlag;
        rearLampsStates[4] = reverseLightLeftFlag;
        rearLampsStates[5] = reverseLightRightFlag;
        rearLampsStates[6] = parkingLightLeftFlag;
        rearLampsStates[7] = parkingLightRightFlag;
        rearLampsStates[8] = brakeCenterFlag;
        rearLampsStates[9] = fogLeftFlag;
        rearLampsStates[10] = fogRightFlag;
        fireObjectEvent("com.fentevik.intent.canmessage.REAR_LAMPS_STATE", rearLampsStates, false);
        log.end();
    }
}
