package com.fentevik.carservice.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;

import com.droidoncar.core.R;
import com.fentevik.carservice.CANService;
import com.fentevik.carservice.audio.AudioPlayerFactory;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.CarStatusEvent;
import com.fentevik.carservice.event.DisplayStateEvent;
import com.fentevik.carservice.event.PreferenceEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.util.ButtonState;
import com.fentevik.carservice.util.CarButton;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.logging.LogConfig;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.util.Locale;

/**
 * CarStateManager stores all the information known about currently monitored
 * car.
 */
public class CarStateManager extends EventDispatcher {

    // Logger of this class
    static final Logger log = new Logger(CarStateManager.class);

    /**
     * Singleton instance.
     */
    private static volatile CarStateManager instance = null;

    /**
     * Lock object for the singleton creation
     */
    private static final Object instanceLock = new Object();

    /**
     * Lock object guarding the pending click state of the wheel buttons
     */
    static final Object wheelLock = new Object();

    /**
     * Current state of the keyfob buttons. It is set by keyfob button events
     * from CAN service.
     */
    private ButtonState keyfobButtonsAction = ButtonState.RELEASED;

    /**
     * A lock for synchronising data changes inside the CarStateManager with
     * other threads.
     */
    private static final Object dataLock = new Object();

    /**
     * CIM module state bytes from the last CIM message. Array length is 8.
     */
    private byte[] cimState = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * The states of buttons and wheels operation, one per each of the 24
     * possible buttons or wheels. A button value is 0 while the button is
     * held and the press length after it is released. A wheel value is the
     * last movement direction (-1 or 1).
     */
    private byte[] buttonStates = new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
            0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x00, 0x01, 0x01, 0x01, 0x01, 0x01,
            0x00, 0x01, 0x00};

    /**
     * Right wheel moving up counter - used to decide, if the corresponding
     * event has to be fired again.
     */
    private int rightWheelUpCounter;

    /**
     * Right wheel moving down counter - used to decide, if the corresponding
     * event has to be fired again.
     */
    private int rightWheelDownCounter;

    /**
     * Left wheel moving up counter - used to decide, if the corresponding
     * event has to be fired again.
     */
    private int leftWheelUpCounter;

    /**
     * Left wheel moving down counter - used to decide, if the corresponding
     * event has to be fired again.
     */
    private int leftWheelDownCounter;

    /**
     * Left wheel pressing counter - used to decide, if the corresponding
     * event has to be fired again.
     */
    private int leftWheelPressCounter;

    /**
     * Index of the button whose single click waits for a possible second click
     */
    Integer pendingClickButton;

    /**
     * Handler scheduling the double-click check
     */
    private Handler clickHandler;

    /**
     * Double-click check task
     */
    private Runnable clickRunnable;

    /**
     * Flag of performing rewind
     */
    private boolean rewindInProgress;

    /**
     * Flag of performing fast forward
     */
    private boolean fastForwardInProgress;

    /**
     * Current display state received with DisplayStateEvent; OFF, no menu shown, before the first.
     */
    private MenuMode displayState = MenuMode.OFF;

    /**
     * The state of central lock button. It is changed after pressing or
     * releasing the central lock button.
     */
    private boolean centralLockButtonPressed;

    /**
     * The state of central lock - it indicates if the car is locked or not.
     * The initial value is false (car is unlocked).
     */
    private boolean centralLockLocked;

    /**
     * Flag of the climate wheel press.
     */
    private boolean climateWheelPressed;

    /**
     * Raw ignition switch position byte.
     */
    private byte rawIgnitionPosition;

    /**
     * Ignition switch position: -1 - undefined, 0 - NO_KEY, 1 - 0, 2 - ACC,
     * 3 - IGN, 4 - START.
     */
    private int ignitionPosition = -1;

    /**
     * Flag of ACC ON state.
     */
    private boolean accOn;

    /**
     * LEDS brightness state from CAN bus.
     */
    private int ledsBrightness = -1;

    /**
     * UI mode state determined by LEDS brightness state from CAN bus: 0 - day,
     * 1 - night. The initial value is 0.
     */
    private int autoUiMode;

    /**
     * Real UI mode: 0 - day, 1 - night. The initial value is 0.
     */
    private int realUiMode;

    /**
     * Flag of the reverse on
     */
    private boolean reverseGearOn = false;

    /**
     * The flag of the reverse application launched to be able to stop it when the reverse gear is turned off.
     */
    private boolean reverseAppRunning = false;

    /**
     * The application launch delay after the reverse gear is turned on (in seconds).
     */
    private Integer reverseGearOnDelay;

    /**
     * Reverse gear on handler
     */
    private Handler reverseOnHandler;

    /**
     * Reverse gear on handler task
     */
    private Runnable reverseOnRunnable;

    /**
     * The application stop delay after the reverse gear is turned off (in seconds).
     */
    private Integer reverseGearOffDelay;

    /**
     * Reverse gear off handler
     */
    private Handler reverseOffHandler;

    /**
     * Reverse gear off handler task
     */
    private Runnable reverseOffRunnable;

    /**
     * Flag of the gear pedal
     */
    private boolean gearPedalOn;

    /**
     * Flag of the brake pedal
     */
    private boolean brakePedalOn;

    /**
     * Flag of the parking brake
     */
    private boolean parkingBrakeOn;

    /**
     * Doors open flags array with indexes: 0 - front left, 1 - front right,
     * 2 - rear left, 3 - rear right.
     */
    private boolean[] doorsOpen = new boolean[4];

    /**
     * Rear door open flag.
     */
    private boolean rearDoorOpen;

    /**
     * Number of hazard lights button toasts still to show
     */
    private int hazardPressesLeft = 10;

    /**
     * Audio manager
     */
    private AudioManager audioManager;

    /**
     * Private constructor for the CarStateManager singleton.
     */
    private CarStateManager() {
    }

    /**
     * Instantiates the CarStateManager singleton, if it is null. Returns the
     * singleton.
     */
    public static CarStateManager getInstance() {
        // Double-checked locking: instance is volatile, so a thread that skips the lock still sees
        // a fully constructed object.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CarStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Performs all the actions required when the ACC light comes OFF.
     */
    private void accOff() {
        log.start("accOff");
        // Only the change sends ACC_STATUS; repeated calls do nothing.
        if (accOn) {
            log.verbose("ACC is ON now - setting it to OFF");
            accOn = false;
            sendBooleanIntent("com.fentevik.intent.canmessage.ACC_STATUS", false, true, true);
        }
        log.end();
    }

    /**
     * Performs all the actions required when the ACC light comes ON.
     */
    private void accOn() {
        log.start("accOn");
        if (!accOn) {
            log.verbose("ACC is OFF now - setting it to ON");
            accOn = true;
            sendBooleanIntent("com.fentevik.intent.canmessage.ACC_STATUS", true, true, true);
        }
        log.end();
    }

    /**
     * Launches reverse gear handling application on reverse gear switch on.
     */
    final void launchReverseGearApp() {
        log.start("runReverseGearApp");
        // reverseAppRunning blocks a second launch until stopReverseGearApp() or reset() clears
        // it.
        if (!reverseAppRunning) {
            String packageName = preferences.getString(
                    "launch_app_on_reverse_gear",
                    "none");
            log.debug("Got application to launch: ", packageName);
            if (!"none"
                    .equals(packageName)) {
                Intent launchIntent;
                PackageManager packageManager = service
                        .getPackageManager();
                launchIntent = packageManager
                        .getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity. In that case a toast is shown and reverseAppRunning stays
                // false.
                if (launchIntent != null) {
                    log.debug("Application main activity found - launching it");
                    service.startActivity(launchIntent);
                    reverseAppRunning = true;
                } else {
                    log.warn("Could not launch application with package: ", packageName);
                    // useSimpleEvents is true only for the single fire call between these two
                    // assignments.
                    useSimpleEvents = true;
                    fireIntEvent("com.fentevik.intent.service.SHOW_TOAST",
                            R.string.could_not_start_app_on_reverse_gear, false);
                    useSimpleEvents = false;
                }
            } else {
                log.warn("Nothing to launch - application is not selected.");
            }
        } else {
            log.warn("Application is already running.");
        }
        log.end();
    }

    /**
     * Stops reverse gear handling application on reverse gear switch off.
     */
    final void stopReverseGearApp() {
        log.start("stopReverseGearApp");
        if (reverseAppRunning) {
            log.debug("stoppingReverseGearApp...");
            // The app is closed by posting Back press requests on the EventBus, not by stopping
            // it. reverseAppRunning is cleared without any confirmation that the app closed.
            CarStatusEvent carStatusEvent = new CarStatusEvent(
                    "com.fentevik.intent.accessibilityservice.PRESS_BACK");
            EventBus.getInstance().post(carStatusEvent);
            if (preferences.getBoolean(
                    "launch_app_on_reverse_gear_off_double_click",
                    false)) {
                log.debug("Sending second Back click emulation event");
                carStatusEvent = new CarStatusEvent("com.fentevik.intent.accessibilityservice.PRESS_BACK");
                EventBus.getInstance().post(carStatusEvent);
            }
            reverseAppRunning = false;
        } else {
            log.warn("Nothing to stop - application is not running.");
        }
        log.end();
    }

    /**
     * Returns the cimState array.
     */
    public byte[] getCimState() {
        // This returns the live array, not a copy, and later CIM messages change its contents in
        // place. reset() replaces the array, so a reference obtained earlier stops updating after
        // a reset.
        synchronized (dataLock) {
            return cimState;
        }
    }

    /**
     * Returns the current real UI mode (0 - day, 1 - night).
     */
    public int getRealUiMode() {
        return realUiMode;
    }

    /**
     * Returns true if at least one door is open, false otherwise.
     */
    public boolean areDoorsOpen() {
        // Covers only the four side doors; rearDoorOpen is not included.
        return doorsOpen[0] || doorsOpen[1] || doorsOpen[2] || doorsOpen[3];
    }

    /**
     * Resets car data to initial values.
     */
    public void reset() {
        log.start("reset");
        // displayState is kept, as VehicleStateManager keeps its display state: a new start with the
        // display unchanged sends no DisplayStateEvent.
        keyfobButtonsAction = ButtonState.RELEASED;
        centralLockButtonPressed = false;
        centralLockLocked = false;
        cimState = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        rightWheelUpCounter = 0;
        rightWheelDownCounter = 0;
        leftWheelUpCounter = 0;
        leftWheelDownCounter = 0;
        leftWheelPressCounter = 0;
        // Push buttons start at 1, so the first press of each counts as new, and the wheel indexes
        // 15, 21 and 23 start at 0. This pattern must match the field initialiser.
        buttonStates = new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
                0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x00, 0x01,
                0x01, 0x01, 0x01, 0x01, 0x00, 0x01, 0x00};
        // The player is stopped before the flags are cleared. Clearing the flags alone would leave
        // rewind or fast forward running with no flag left to stop it later.
        if (rewindInProgress) {
            AudioPlayerFactory.getInstance(service).stopRewind();
            rewindInProgress = false;
        }
        if (fastForwardInProgress) {
            AudioPlayerFactory.getInstance(service).stopFastForward();
            fastForwardInProgress = false;
        }
        pendingClickButton = null;
        climateWheelPressed = false;
        rawIgnitionPosition = 0x00;
        ignitionPosition = -1;
        accOn = false;
        ledsBrightness = -1;
        autoUiMode = 0;
        realUiMode = 0;
        reverseGearOn = false;
        reverseAppRunning = false;
        // Clearing the cached delays makes the next reverse gear change read them from preferences
        // again.
        reverseGearOnDelay = null;
        reverseGearOffDelay = null;
        gearPedalOn = false;
        brakePedalOn = false;
        parkingBrakeOn = false;
        doorsOpen = new boolean[4];
        rearDoorOpen = false;
        hazardPressesLeft = 10;
        log.end();
    }

    /**
     * Shows the hazard lights button toast while toasts are left.
     */
    public void onHazardLightsPressed() {
        // The post-decrement compares the old value. Starting at 10, the toast shows 11 times (old
        // values 10 down to 0), and the counter keeps going negative afterwards.
        if (hazardPressesLeft-- >= 0) {
            showToast("Hazard lights button pressed");
        }
    }

    /**
     * Stores the new display state from a DisplayStateEvent.
     *
     * @param event the DisplayStateEvent
     */
    public void onEventRunningThread(DisplayStateEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        // displayState stays OFF until this first runs; reset() keeps it.
        displayState = event.getNewDisplayState();
        log.end();
    }

    /**
     * Sets the central lock state and sends the change event.
     */
    public void setCentralLockState(boolean centralLockState) {
        log.start("setCentralLockState", "centralLockState: ", centralLockState);
        // Only a change sends the event and the toast.
        if (centralLockLocked == centralLockState) {
            log.end("centralLockLocked = centralLockState - returning");
            return;
        }
        centralLockLocked = centralLockState;
        sendBooleanIntent("com.fentevik.intent.canmessage.CENTRAL_LOCK_STATE", centralLockState, false, true);
        if (centralLockLocked) {
            showToast("Central lock locked");
        } else {
            showToast("Central lock unlocked");
        }
        log.end();
    }

    /**
     * Sets the keyfobButtonsAction state.
     *
     * @param action the action byte from CAN-service, ranges from 00 to FF
     */
    public void setKeyfobButtonsAction(byte action) {
        log.start("setKeyfobButtonsAction", String.format("action: %02X", action));
        ButtonState newKeyfobButtonsAction;
        // The (byte) casts let constants above 0x7F, such as 0xC0 and 0x80, serve as case labels
        // for a signed byte switch.
        switch (action) {
            case (byte) 0x00:
                newKeyfobButtonsAction = ButtonState.RELEASED;
                break;
            case (byte) 0x10:
                newKeyfobButtonsAction = ButtonState.OPEN_PRESSED;
                break;
            case (byte) 0x30:
                newKeyfobButtonsAction = ButtonState.WINDOWS_OPEN_PRESSED;
                break;
            case (byte) 0x40:
                newKeyfobButtonsAction = ButtonState.CLOSE_PRESSED;
                break;
            case (byte) 0xC0:
                newKeyfobButtonsAction = ButtonState.WINDOWS_CLOSE_PRESSED;
                break;
            case (byte) 0x80:
                newKeyfobButtonsAction = ButtonState.DEAD_LOCK_PRESSED;
                break;
            default:
                String message = String.format("Unrecognized Keyfob button action: %02X", action);
                newKeyfobButtonsAction = null;
                showToast(message);
                log.end(LogLevel.WARN, message);
                break;
        }
        // An unknown byte leaves the stored state unchanged, so the next recognised byte is
        // compared with the last recognised one.
        if (newKeyfobButtonsAction == null) {
            return;
        }
        if (keyfobButtonsAction.equals(newKeyfobButtonsAction)) {
            log.end("keyfobButtonsAction = newKeyfobButtonsAction - returning");
            return;
        }
        keyfobButtonsAction = newKeyfobButtonsAction;
        log.debug("New keyfobButtonsAction: ", keyfobButtonsAction.toString());
        // The broadcast carries the enum ordinal, so reordering ButtonState changes the numbers
        // receivers get.
        sendIntIntent("com.fentevik.intent.canmessage.KEYFOB_BUTTON_ACTION", newKeyfobButtonsAction.ordinal(), false, false);
        showToast("New keyfobButtonsAction: " + keyfobButtonsAction.toString());
        log.end();
    }

    /**
     * Sets the leds brightness and changes the day/night UI mode if necessary.
     *
     * @param newBrightness the new brigthness byte from CAN message (range 00 - FF).
     */
    public void setLedsBrightness(byte newBrightness) {
        log.start("setLEDSBrightness", String.format("newBrightness: %02X", newBrightness));
        // Masking turns the signed byte into 0..255. For example, (byte) 0xC8 is -56 as a byte and
        // 200 here.
        int newBrightnessValue = newBrightness & 0xFF;
        log.verbose("Converted new LEDS brightness: ", newBrightnessValue);
        // A zero value switches to day both from the unknown state -1 and from any non-zero
        // brightness. Repeated zeros send nothing.
        if (newBrightnessValue == 0) {
            if (ledsBrightness != 0) {
                log.debug("New LEDS brigtness is 0 - sending switch to day theme event");
                changeAutoUiMode(0);
                ledsBrightness = 0;
                // Send ledsBrightness if it is updated
                fireIntEvent("com.fentevik.intent.canmessage.LEDS_BRIGHTNESS", ledsBrightness, false);
            }
        } else {
            // ledsBrightness is -1 before the first message and 0 in day mode. The night switch
            // therefore fires once, on the way from unknown or zero to any non-zero value, and not
            // on each brightness step.
            if (ledsBrightness <= 0) {
                log.debug("Current LEDS brigthness is 0 or -1 - sending switch to night theme event");
                changeAutoUiMode(1);
            }
            if (ledsBrightness != newBrightnessValue) {
                log.debug("Setting current LEDS brightness to the new value: ", newBrightnessValue);
                ledsBrightness = newBrightnessValue;
                // Send ledsBrightness if it is updated
                fireIntEvent("com.fentevik.intent.canmessage.LEDS_BRIGHTNESS", ledsBrightness, false);
            }
        }
        log.end();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected SensorEvent newEvent(String intentAction) {
        return new SensorEvent(intentAction);
    }

    /**
     * Sets the Service object for sending system notifications to the driver.
     */
    @Override
    public void setService(CANService aService) {
        // The base class receives the service before preferences and service are used below.
        super.setService(aService);
        log.start("setService");
        autoUiMode = 0;
        // Get current ui_mode property
        String guiModeStr = preferences.getString(
                "gui_mode",
                "1");
        log.verbose("Got GUI mode preference: ", guiModeStr);
        // Auto ("1") and Day ("2") both start in day mode. autoUiMode was just reset to 0, so Auto
        // stays day until LEDS brightness says otherwise. Any other value starts in night mode.
        if ("1".equals(guiModeStr) || "2".equals(guiModeStr)) {
            realUiMode = 0;
        } else {
            realUiMode = 1;
        }

        audioManager = (AudioManager) service
                .getSystemService(Context.AUDIO_SERVICE);

        // new Handler() binds to the Looper of the calling thread. setService must therefore run
        // on a thread that has one, and the click and reverse gear tasks later run on that thread.
        clickHandler = new Handler();
        clickRunnable = new ButtonDoubleClickRunnable(this);
        reverseOnHandler = new Handler();
        reverseOnRunnable = new ReverseGearOnRunnable(this);
        reverseOffHandler = new Handler();
        reverseOffRunnable = new ReverseGearOffRunnable(this);

        log.end();
    }

    /**
     * Sets the central lock button state. State of the central lock button is changed on its push or
     * release.
     */
    public void setCentralLockButtonState(boolean centralLockButtonState) {
        log.start("setCentralLockButtonState", "centralLockButtonState: ", centralLockButtonState);
        // Only a change sends the event and the toast.
        if (centralLockButtonPressed == centralLockButtonState) {
            log.end("centralLockButtonPressed = centralLockButtonState - returning");
            return;
        }
        centralLockButtonPressed = centralLockButtonState;
        // CENTRAL_LOCK_BUTTON_STATE event
        sendBooleanIntent("com.fentevik.intent.canmessage.CENTRAL_LOCK_BUTTON_STATE", centralLockButtonPressed, false, false);
        if (centralLockButtonPressed) {
            showToast("Central lock button pressed");
        } else {
            showToast("Central lock button released");
        }
        log.end();
    }

    /**
     * Sets the reverse gear state. The CarStateManager will perform all the actions related to
     * it. Reverse gear state is set on its change only.
     * If the reverse gear application is set, CarStateManager also performs application run or stop
     * depending on the reverse gear state.
     */
    public void setReverseGearState(boolean newReverseGearState) {
        log.start("setReverseGearState", "reverseGearState: ", newReverseGearState);
        // Only a change is handled. Repeating the current state does nothing and leaves the timers
        // alone.
        if (reverseGearOn == newReverseGearState) {
            log.end("reverseGearOn = reverseGearState - returning");
            return;
        }
        String reverseGearApp = preferences.getString(
                "launch_app_on_reverse_gear",
                "none");
        // With "none" selected the timers are not touched, but the state change, the event and the
        // toast below still happen.
        if (!"none".equals(reverseGearApp)) {
            log.debug("Application run on reverse gear switch on is setup - "
                    + "performing required actions...");
            if (newReverseGearState) {

                log.debug(
                        "Reverse gear was just switched on - checking application status...");
                if (reverseAppRunning) {
                    log.debug("Application is already running - cancelling off timer...");
                    // Reverse was engaged again before the off delay ran out, so the pending stop
                    // is cancelled and the app stays open.
                    reverseOffHandler.removeCallbacks(reverseOffRunnable);
                } else {
                    // The delay is read from preferences once and cached until reset() or a
                    // PreferenceEvent replaces it. A non-numeric preference makes Integer.valueOf
                    // throw NumberFormatException.
                    if (reverseGearOnDelay == null) {
                        reverseGearOnDelay = Integer.valueOf(
                                preferences.getString(
                                        "launch_app_on_reverse_gear_on_delay",
                                        "0"));
                    }
                    log.debug("Application is not running and reverseGearOnDelay is: ",
                            reverseGearOnDelay);
                    if (reverseGearOnDelay > 0) {
                        log.debug("Scheduling application run after onDelay...");
                        reverseOnHandler.removeCallbacks(reverseOnRunnable);
                        // The delay is converted from seconds to milliseconds, so 3 posts the
                        // launch 3000 ms later. Removing the callback first keeps at most one
                        // launch pending.
                        reverseOnHandler.postDelayed(reverseOnRunnable, reverseGearOnDelay * 1000);
                    } else {
                        log.debug("Starting application right now...");
                        launchReverseGearApp();
                    }
                }
            } else {
                log.debug(
                        "Reverse gear was just switched off - checking application status...");
                if (reverseAppRunning) {
                    if (reverseGearOffDelay == null) {
                        reverseGearOffDelay = Integer.valueOf(
                                preferences.getString(
                                        "launch_app_on_reverse_gear_off_delay",
                                        "0"));
                    }
                    log.debug("Application is running and reverseGearOffDelay is: ",
                            reverseGearOffDelay);
                    if (reverseGearOffDelay > 0) {
                        log.debug("Scheduling application close after offDelay...");
                        reverseOffHandler.removeCallbacks(reverseOffRunnable);
                        // Same conversion as the on delay. Removing the callback first keeps at
                        // most one stop pending.
                        reverseOffHandler.postDelayed(reverseOffRunnable,
                                reverseGearOffDelay * 1000);
                    } else {
                        log.debug("Stopping application right now...");
                        stopReverseGearApp();
                    }
                } else {
                    log.debug("Application is not running - cancelling on timer...");
                    // Reverse was left before the on delay ran out, so the pending launch is
                    // cancelled and the app never opens.
                    reverseOnHandler.removeCallbacks(reverseOnRunnable);
                }
            }
        }
        // Set the new reverse gear state
        reverseGearOn = newReverseGearState;
        // Send REVERSE_GEAR_STATE event
        sendBooleanIntent("com.fentevik.intent.canmessage.REVERSE_GEAR_STATE", reverseGearOn, false, false);
        // REVERSE_GEAR_STATE is sent only after the app handling above, with the new state already
        // stored.
        if (reverseGearOn) {
            showToast("Reverse gear on");
        } else {
            showToast("Reverse gear off");
        }
        log.end();
    }

    /**
     * Handle the PreferenceEvent event sent, when preference value changes.
     * The gui_mode preference can be 1 (Auto), 2 (Day) or anything else (Night):
     * <ul>
     * <li>If the new mode is Auto, the real UI mode follows the auto UI mode set from the LEDS
     * brightness;</li>
     * <li>If the new mode is Day, the real UI mode is set to day;</li>
     * <li>If the new mode is Night, the real UI mode is set to night.</li>
     * </ul>
     * The reverse gear delay preferences update the stored delays.
     */
    public void onEventRunningThread(PreferenceEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        String action = event.getAction();
        if ("gui_mode".equals(action)) {
            // Change ui mode in Settings case
            String guiModeStr = event.getStringPreference(
                    "1");
            log.verbose("New GUI Mode setting: ", guiModeStr);
            if ("1".equals(guiModeStr)) {
                // If new ui mode is Auto then we should change real UI mode to automode
                // according to real LEDS brightness
                log.verbose("GUI Mode is now AUTO. realUIMode is now: ", realUiMode);
                // Switching to Auto applies the last bus-derived mode at once instead of waiting
                // for the next LEDS brightness change.
                if (realUiMode != autoUiMode) {
                    log.verbose("Updating realUIMode to: ", autoUiMode);
                    changeRealUiMode(autoUiMode);
                }
            } else if ("2".equals(guiModeStr)) {
                log.verbose("GUI Mode is now DAY. realUIMode is now: ", realUiMode);
                // If new ui mode is Day then we should change real UI mode to DAY
                if (realUiMode != 0) {
                    log.verbose("Updating realUIMode to: ", 0);
                    changeRealUiMode(0);
                }
            } else {
                log.verbose("GUI Mode is now NIGHT. realUIMode is now: ", realUiMode);
                // If new ui mode is Night then we should change real UI mode to NIGHT
                if (realUiMode != 1) {
                    log.verbose("Updating realUIMode to: ", 1);
                    changeRealUiMode(1);
                }
            }
        } else if ("launch_app_on_reverse_gear_on_delay".equals(action)) {
            // Change reverse gear on delay setting value
            reverseGearOnDelay = Integer.valueOf(event.getStringPreference("0"));
            // The new delay applies from the next reverse gear change. A task already posted keeps
            // the delay it was posted with.
            log.debug("reverseGearOnDelay has changed to: ", reverseGearOnDelay);
        } else if ("launch_app_on_reverse_gear_off_delay".equals(action)) {
            // Change reverse gear off delay setting value
            reverseGearOffDelay = Integer.valueOf(event.getStringPreference("0"));
            log.debug("reverseGearOffDelay has changed to: ", reverseGearOffDelay);
        }
        log.end();
    }

    /**
     * Sets the current position of ignition switch from the raw CAN byte.
     *
     * @param newPosition the raw ignition switch position: bit 0x40 clear means
     *                    NO_KEY, otherwise the low nibble is 0x0 = 0, 0x2 = ACC,
     *                    0x4 = IGN, 0x6 = START
     */
    public void setIgnitionPosition(byte newPosition) {
        log.start("setIgnitionPosition", String.format("newPosition: %02X", newPosition));
        String ignitionPositionString = "";
        int newIgnitionPosition;
        // Duplicates are detected on the raw byte, so a change in bits the decoding ignores still
        // reaches the derived check below. rawIgnitionPosition starts at 0x00, so a first message
        // of 0x00 is dropped here and the position stays -1 until a different byte arrives.
        if (rawIgnitionPosition == newPosition) {
            log.end("rawIgnitionPosition = newPosition - returning");
            return;
        }
        // The raw byte is stored before decoding. An unrecognised byte is therefore warned about
        // once, and identical repeats are stopped by the check above.
        rawIgnitionPosition = newPosition;
        // Worked example: 0x44 has bit 0x40 set and low nibble 4, which gives IGN (3). 0x06 lacks
        // bit 0x40 and is NO_KEY (0) whatever its low nibble.
        if ((newPosition & 0x40) == 0) { // NO_KEY
            if (ignitionPosition != 0) {
                log.debug("Key position was set to NO_KEY");
                ignitionPositionString = "NO_KEY";
            }
            // Going to NO_KEY from the undefined state or any known position turns ACC off.
            // accOff() does nothing if ACC is already off.
            if ((ignitionPosition == -1) || (ignitionPosition >= 1)) {
                log.debug("Previous key position was undefined, 0, ACC, IGN or START - ACC is OFF now");
                accOff();
            }
            newIgnitionPosition = 0;
        } else {
            switch (newPosition & 0x0F) {
                case 0x06: // START
                    if (ignitionPosition != 4) {
                        log.debug("Key position was set to START");
                        ignitionPositionString = "START";
                    }
                    newIgnitionPosition = 4;
                    break;
                case 0x04: // IGN
                    if (ignitionPosition != 3) {
                        log.debug("Key position was set to IGN");
                        ignitionPositionString = "IGN";
                    }
                    // ACC turns on only when coming from undefined, NO_KEY or 0. Moving between
                    // ACC, IGN and START leaves it unchanged, and START never turns it on by
                    // itself.
                    if (ignitionPosition <= 1) {
                        log.debug("Previous key position was undefined, NO_KEY or 0 - ACC is ON now");
                        accOn();
                    }
                    newIgnitionPosition = 3;
                    break;
                case 0x02: // ACC
                    if (ignitionPosition != 2) {
                        log.debug("Key position was set to ACC");
                        ignitionPositionString = "ACC";
                    }
                    if (ignitionPosition <= 1) {
                        log.debug("Previous key position was undefined, NO_KEY or 0 - ACC is ON now");
                        accOn();
                    }
                    newIgnitionPosition = 2;
                    break;
                case 0x00: // 0
                    if (ignitionPosition != 1) {
                        log.debug("Key position was set to 0");
                        ignitionPositionString = "0";
                    }
                    newIgnitionPosition = 1;
                    break;
                default:
                    log.end(LogLevel.WARN, String.format("Unrecognised key position: %02X - returning", newPosition));
                    return;
            }
        }
        // The toast string is set whenever the position differs, and this check returns in every
        // other case, so the toast never shows an empty position.
        if (ignitionPosition == newIgnitionPosition) {
            log.end("ignitionPosition = position - returning");
            return;
        }
        ignitionPosition = newIgnitionPosition;
        // Send IGNITION_KEY_POSITION event
        sendIntIntent("com.fentevik.intent.canmessage.IGNITION_KEY_POSITION", ignitionPosition, true, true);
        showToast("New ignition position: " + ignitionPositionString);
        log.end();
    }

    /**
     * Handles the climate wheel rotation. The value means the direction of the
     * rotation: -1 is left, 1 is right.
     */
    public void setClimateWheelRotation(byte rotation) {
        log.start(LogLevel.DEBUG, "setClimateWheelRotation", "rotation: ", rotation);
        // (byte) 0xFF is -1 as a signed byte. Only -1 and 1 are accepted, and nothing is stored,
        // so every step sends an event.
        if (rotation == (byte) 0xFF) {
            log.debug("Climate wheel rotation left");
            // Round wheel was rotated left
            sendIntIntent("com.fentevik.intent.canmessage.CLIMATE_WHEEL_ROTATION", -1, false, true);
        } else if (rotation == 0x01) {
            log.debug("Climate wheel rotation right");
            // Round wheel was rotated right
            sendIntIntent("com.fentevik.intent.canmessage.CLIMATE_WHEEL_ROTATION", 1, false, true);
        } else {
            log.warn(String.format("Unrecognized rotation byte: %02X", rotation));
        }
        log.end(LogLevel.DEBUG);
    }

    /**
     * Sets the parking brake state.
     */
    public void setParkingBrakeState(boolean newParkingBrakeState) {
        log.start("setParkingBrakeState", "parkingBrakeState: ", newParkingBrakeState);
        // Only a change sends the event and the toast.
        if (parkingBrakeOn == newParkingBrakeState) {
            log.end("parkingBrakeOn = parkingBrakeState - returning");
            return;
        }
        parkingBrakeOn = newParkingBrakeState;
        // Send PARKING_BRAKE_STATE event
        sendBooleanIntent("com.fentevik.intent.canmessage.PARKING_BRAKE_STATE", newParkingBrakeState, false, true);
        if (parkingBrakeOn) {
            showToast("Parking brake on");
        } else {
            showToast("Parking brake off");
        }
        log.end();
    }

    /**
     * Sets CIM module state bytes and creates events for each CIM state change.
     */
    public void setCimModuleState(byte hhb, byte wps, byte tns, byte wpa,
                                  byte zero, byte wbi, byte wlw, byte wrw) {
        log.start("setCIMModuleState", String.format(
                "hhb: %02X, wps: %02X, tns: %02X, wpa: %02X, zero: %02X, wbi: %02X, wlw: %02X, wrw: %02X",
                hhb, wps, tns, wpa, zero, wbi, wlw, wrw));

        // The previous wheel bytes are read before the new message overwrites cimState. Every
        // PRESSED and RELEASED decision below compares these old values with the new parameters,
        // so this read must stay ahead of the copy.
        byte oldWbi = cimState[5];
        byte oldWlw = cimState[6];
        byte oldWrw = cimState[7];

        // dataLock covers only the copy into the array. The edge detection afterwards works on the
        // parameters and the old values, not on cimState.
        synchronized (dataLock) {
            cimState[0] = hhb;
            cimState[1] = wps;
            cimState[2] = tns;
            cimState[3] = wpa;
            cimState[4] = zero;
            cimState[5] = wbi;
            cimState[6] = wlw;
            cimState[7] = wrw;
        }

        // wbi. & 1 = Wheel Right Wheel Moving Up
        // 1 = start moving
        // 0 = stop moving

        // wbi. & 2 = Wheel Right Wheel Moving Down
        // 1 = start moving
        // 0 = stop moving

        // Wheel Right Wheel Moving
        // 01 = wheel moving up
        // 1F = wheel moving down

        // wbi. & 0x10 = Wheel Left Wheel Moving Up
        // 1 = start moving
        // 0 = stop moving

        // wbi. & 0x20 = Wheel Left Wheel Moving Down
        // 1 = start moving
        // 0 = stop moving

        // Wheel Left Wheel Moving
        // 01 = wheel moving down
        // 1F = wheel moving up

        // Wheel Left Wheel Press
        // & 0x10 = Wheel Left Wheel Moving Up: on
        // & 0x20 = Wheel Left Wheel Moving Down: on
        // 0 0 = start pressing or released
        // 1 1 = pressing

        // Right wheel up
        if ((wbi & 1) != 0) {
            // If the button is pressed
            if (((oldWbi & 1) == 0) && (oldWrw != 1) && (wrw == 1)) {
                // If the button is just pressed
                log.debug("Right wheel move up started, firing PRESSED event");
                // Right wheel up is reported as index 23 with direction 1. A start needs the 0x01
                // bit of wbi newly set and wrw newly equal to 1 in the same message. If only one
                // of them changes, neither this branch nor the proceeding branch fires.
                CarButton carButton = new CarButton(23, (byte) 1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                rightWheelUpCounter = 1;
            } else if (((oldWbi & 1) != 0) && (oldWrw == 1) && (wrw == 1)) {
                // If the button is still pressed
                log.debug("Right wheel move up is proceeding, wheelRightWheelMovingUpCounter: ",
                        rightWheelUpCounter);
                // Auto-repeat works like this. The start sets the counter to 1, the next two held
                // messages raise it to 2 and 3, and the fourth fires PRESSED again and drops it
                // back to 1. Held for seven messages, PRESSED fires on messages 1, 4 and 7. The
                // other wheel directions and the left wheel press use the same scheme.
                if (rightWheelUpCounter >= 3) {
                    // If the counter reached 3
                    log.debug("Firing PRESSED event again");
                    CarButton carButton = new CarButton(23, (byte) 1);
                    fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                    rightWheelUpCounter = 1;
                } else {
                    rightWheelUpCounter++;
                }
            }
        } else {
            // If the button is not pressed
            if (((oldWbi & 1) != 0) && (oldWrw == 1)
                    && (wrw != 1)) {
                // If the button is released until the last packet
                log.debug("Right wheel move up stopped, firing RELEASED event");
                // RELEASED fires only if the previous message had both the bit set and wrw at 1.
                // If either was already off in the last message, nothing is sent.
                CarButton carButton = new CarButton(23, (byte) 1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED", carButton, false);
                rightWheelUpCounter = 0;
            }
        }

        // Right wheel down
        if ((wbi & 2) != 0) {
            // If the button is pressed
            if (((oldWbi & 2) == 0) && (oldWrw != 0x1F)
                    && (wrw == 0x1F)) {
                // if the button is just pressed
                log.debug("Right wheel move down started, firing PRESSED event");
                // Right wheel down uses bit 0x02 and wrw value 0x1F, and is reported as index 23
                // with direction -1.
                CarButton carButton = new CarButton(23, (byte) -1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                rightWheelDownCounter = 1;
            } else if (((oldWbi & 2) != 0) && (oldWrw == 0x1F)
                    && (wrw == 0x1F)) {
                // if the button is still pressed
                log.debug("Right wheel move down is proceeding, wheelRightWheelMovingDownCounter: ",
                        rightWheelDownCounter);
                if (rightWheelDownCounter >= 3) {
                    // If the counter reached 3
                    log.debug("Firing PRESSED event again");
                    CarButton carButton = new CarButton(23, (byte) -1);
                    fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                    rightWheelDownCounter = 1;
                } else {
                    rightWheelDownCounter++;
                }
            }
        } else {
            // If the button is not pressed
            if (((oldWbi & 2) != 0) && (oldWrw == 0x1F)
                    && (wrw != 0x1F)) {
                // If the button is released until the last packet
                log.debug("Right wheel move down stopped, firing RELEASED event");
                CarButton carButton = new CarButton(23, (byte) -1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED", carButton, false);
                rightWheelDownCounter = 0;
            }
        }

        // As on the right wheel, the value 0x1F maps to direction -1, but here it comes with bit
        // 0x10 and is logged as up. It is reported as index 21.
        if ((wbi & 0x10) != 0) {
            // Left wheel up
            // If the button is pressed
            if (((oldWbi & 0x10) == 0) && (oldWlw != 0x1F)
                    && (wlw == 0x1F)) {
                // If the button is just pressed
                log.debug("Left wheel move up started, firing PRESSED event");
                CarButton carButton = new CarButton(21, (byte) -1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                leftWheelUpCounter = 1;
            } else if (((oldWbi & 0x10) != 0) && (oldWlw == 0x1F)
                    && (wlw == 0x1F)) {
                // If the button is still pressed
                log.debug("Left wheel move up is proceeding, wheelLeftWheelMovingUpCounter: ",
                        leftWheelUpCounter);
                if (leftWheelUpCounter >= 3) {
                    // If the counter reached 3
                    log.debug("Firing PRESSED event again");
                    CarButton carButton = new CarButton(21, (byte) -1);
                    fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                    leftWheelUpCounter = 1;
                } else {
                    leftWheelUpCounter++;
                }
            }
        } else {
            // If the button is not pressed
            if (((oldWbi & 0x10) != 0) && (oldWlw == 0x1F)
                    && (wlw != 0x1F)) {
                // If the button is released until the last packet
                log.debug("Left wheel move up stopped, firing RELEASED event");
                CarButton carButton = new CarButton(21, (byte) -1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED", carButton, false);
                leftWheelUpCounter = 0;
            }
        }

        // Left wheel down uses bit 0x20 and wlw value 1, and is reported as index 21 with
        // direction 1.
        if ((wbi & 0x20) != 0) {
            // Left wheel down
            // If the button is pressed
            if (((oldWbi & 0x20) == 0) && (oldWlw != 1) && (wlw == 1)) {
                // If the button is just pressed
                log.debug("Left wheel move down started, firing PRESSED event");
                CarButton carButton = new CarButton(21, (byte) 1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                leftWheelDownCounter = 1;
            } else if (((oldWbi & 0x20) != 0) && (oldWlw == 1)
                    && (wlw == 1)) {
                // If the button is still pressed
                log.debug("Left wheel move down is proceeding, wheelLeftWheelMovingDownCounter: ",
                        leftWheelDownCounter);
                if (leftWheelDownCounter >= 3) {
                    // If the counter reached 3
                    log.debug("Firing PRESSED event again");
                    CarButton carButton = new CarButton(21, (byte) 1);
                    fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                    leftWheelDownCounter = 1;
                } else {
                    leftWheelDownCounter++;
                }
            }
        } else {
            // If the button is not pressed
            if (((oldWbi & 0x20) != 0) && (oldWlw == 1)
                    && (wlw != 1)) {
                // If the button is released until the last packet
                log.debug("Left wheel move down stopped, firing RELEASED event11");
                CarButton carButton = new CarButton(21, (byte) 1);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED", carButton, false);
                leftWheelDownCounter = 0;
            }
        }

        // Bits 0x10 and 0x20 set together are read as a press of the left wheel, index 22, with no
        // direction. The same bits also feed the up and down checks above, which fire only if wlw
        // matches their value too.
        if ((wbi & 0x10) != 0 && (wbi & 0x20) != 0) {
            if ((oldWbi & 0x10) != 0 && (oldWbi & 0x20) != 0) {
                // If the button is still pressed
                if ((oldWbi & 0x10) != 0 && (oldWbi & 0x20) != 0) {
                    log.debug("Left wheel press is proceeding, wheelLeftWheelPressCounter: ",
                            leftWheelPressCounter);
                    if (leftWheelPressCounter >= 3) {
                        // If the counter reached 3
                        log.debug("Firing PRESSED event again");
                        CarButton carButton = new CarButton(22);
                        fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                        leftWheelPressCounter = 1;
                    } else {
                        leftWheelPressCounter++;
                    }
                }
            } else {
                // If the button is just pressed
                log.debug("Left wheel press started, firing PRESSED event");
                CarButton carButton = new CarButton(22);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED", carButton, false);
                leftWheelPressCounter = 1;
            }
        } else {
            // If the button is not pressed
            if ((oldWbi & 0x10) != 0 && (oldWbi & 0x20) != 0) {
                // If the button is released until the last packet
                log.debug("Left wheel press stopped, firing RELEASED event");
                // Released when both bits were set in the previous message and at least one of
                // them is now clear.
                CarButton carButton = new CarButton(22);
                fireObjectEvent("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED", carButton, false);
                leftWheelPressCounter = 0;
            }
        }
        log.end();
    }

    /**
     * Changes UI mode to the given value if it is allowed, sets autoUiMode state to the given value.
     *
     * @param uiMode Auto UI mode value to set (0 - day, 1 - night)
     */
    private void changeAutoUiMode(int uiMode) {
        log.start("changeAutoUIMode", "uiMode: ", uiMode);
        // autoUiMode is stored even when gui_mode is not Auto, so selecting Auto later can apply
        // the last value seen from the bus.
        autoUiMode = uiMode;
        // Get current ui_mode property
        String guiModeStr = preferences.getString(
                "gui_mode",
                "1");
        log.verbose("Got GUI mode preference: ", guiModeStr);
        // Only gui_mode "1" (Auto) lets bus brightness drive the real UI mode. The default "1"
        // means an unset preference behaves as Auto.
        if ("1".equals(guiModeStr)) {
            changeRealUiMode(uiMode);
        }
        log.end();
    }

    /**
     * Sets gear pedal state using the CAN module message.
     */
    public void setGearPedalState(boolean gearPedalState) {
        log.start("setGearPedalState", "gearPedalState: ", gearPedalState);
        if (gearPedalOn == gearPedalState) {
            log.end("gearPedalOn = gearPedalState - returning");
            return;
        }
        // The state is only stored; no event is sent for pedal changes.
        gearPedalOn = gearPedalState;
        log.end();
    }

    /**
     * Sends an event for the pressed index.
     */
    private void processButtonPress(int index) {
        // This runs once per press, on the change from released to held. Further pressed messages
        // go to processButtonHold instead.
        log.start(LogLevel.DEBUG, "processButtonPress", "index: ", index);
        // Send CAR_BUTTON_PRESSED event
        fireIntEvent("com.fentevik.intent.canmessage.CAR_BUTTON_PRESSED", index, false);
        // Broadcasting index and byte length
        sendButtonIntent(index);
        log.end(LogLevel.DEBUG);
    }

    /**
     * Sends a button broadcast intent with the given index and the current button
     * length byte as the extra values.
     *
     * @param index the index to send in the broadcast intent
     */
    private void sendButtonIntent(int index) {
        log.start("sendButtonIntent", "index: ", index);
        if (service != null) {
            // The length extra is put as a byte, so receivers must read it as a byte extra. For a
            // push button it is 0 while held and the release length afterwards.
            Intent broadcastIntent =
                    new Intent("com.fentevik.intent.canmessage.CAR_BUTTON")
                            .putExtra("index", index)
                            .putExtra("length", buttonStates[index]);
            service.sendBroadcast(broadcastIntent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    /**
     * Sets the real UI mode (0 - day, 1 - night) and sends the change event.
     */
    private void changeRealUiMode(int uiMode) {
        log.start("changeRealUIMode", "uiMode: ", uiMode);
        realUiMode = uiMode;
        // There is no change check here, so the event is sent on every call. Callers compare with
        // the current mode when they need to.
        sendIntIntent("com.fentevik.intent.system.change_ui_mode", uiMode, false, true);
        log.end();
    }

    /**
     * Returns the index for the given button ID byte.
     */
    private int buttonIdToIndex(byte buttonId) {
        // Indexes 0..23 address buttonStates. -1 marks an unknown ID and is rejected by
        // setCarButtons. IDs 0x6E and 0x6F both map to index 10.
        switch (buttonId) {
            case 0x01:
                return 0;
            case 0x31:
                return 1;
            case 0x32:
                return 2;
            case 0x33:
                return 3;
            case 0x34:
                return 4;
            case 0x35:
                return 5;
            case 0x36:
                return 6;
            case 0x37:
                return 7;
            case 0x38:
                return 8;
            case 0x39:
                return 9;
            case 0x6E:
            case 0x6F:
                return 10;
            case 0x6C:
                return 11;
            case 0x6D:
                return 12;
            case (byte) 0xE0:
                return 13;
            case (byte) 0xFF:
                return 14;
            case 0x6A:
                return 15;
            case 0x6B:
                return 16;
            case (byte) 0x81:
                return 17;
            case (byte) 0x82:
                return 18;
            case (byte) 0x91:
                return 19;
            case (byte) 0x92:
                return 20;
            case (byte) 0x83:
                return 21;
            case (byte) 0x84:
                return 22;
            case (byte) 0x93:
                return 23;
            default:
                log.warn(String.format("Unrecognized button id: %02X", buttonId));
                return -1;
        }
    }

    /**
     * Sends a wheel press broadcast intent with the given index and the current button
     * length byte as the extra values.
     *
     * @param index the index to send in the broadcast intent
     */
    private void sendWheelButtonIntent(int index) {
        log.start("sendWheelButtonIntent", "index: ", index);
        if (service != null) {
            // For wheel indexes the length extra carries the direction, -1 or 1, rather than a
            // press length.
            Intent broadcastIntent =
                    new Intent("com.fentevik.intent.canmessage.CAR_BUTTON_WHEEL")
                            .putExtra("index", index)
                            .putExtra("length", buttonStates[index]);
            service.sendBroadcast(broadcastIntent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    /**
     * Sets car button press states.
     *
     * @param id      button byte ID
     * @param pressed can be true or false
     * @param length  length byte
     */
    public void setCarButtons(byte id, boolean pressed, byte length) {
        log.start("setCarButtons", "id: ", String.format("%02X", id), ", pressed: ", pressed,
                ", length: ", length);
        int index = buttonIdToIndex(id);
        // buttonIdToIndex returns only -1 or 0..23, so this check keeps every buttonStates access
        // below inside the 24-entry array.
        if ((index < 0) || (index > 23)) {
            log.end(LogLevel.WARN, "Wrong index: ", index);
            return;
        }
        // Indexes 15, 21 and 23 are the rotary inputs. Their state holds the last direction, -1 or
        // 1, rather than a press length. Each step is handled at once as a release with isWheel
        // set.
        if ((index == 15) ||
                (index == 21) ||
                (index == 23)) {
            // Within the wheel group this is true only for index 23.
            if ((index != 15) &&
                    (index != 21)) {
                log.debug(String.format(Locale.US,
                        "Wheel Right Wheel Moving: %02X (%d)", id, index));
                // Only pressed messages with length -1 or 1 count. Any other length, or a release
                // message for a wheel, is ignored and leaves the stored direction unchanged.
                if (pressed && (length == -1)) {
                    log.debug("Wheel Down");
                    buttonStates[index] = -1;
                    processButtonRelease(index, true);
                } else if (pressed && (length == 1)) {
                    log.debug("Wheel Up");
                    buttonStates[index] = 1;
                    processButtonRelease(index, true);
                }
            } else {
                log.debug(String.format(Locale.US,
                        "EHU Central Wheel Rotation or Wheel Left Wheel Moving: %02X (%d)", id, index));
                if (pressed && (length == -1)) {
                    log.debug("Rotation left or Wheel Up");
                    buttonStates[index] = -1;
                    processButtonRelease(index, true);
                } else if (pressed && (length == 1)) {
                    log.debug("Rotation right or Wheel Down");
                    buttonStates[index] = 1;
                    processButtonRelease(index, true);
                }
            }
        } else {
            log.debug(String.format(Locale.US,
                    "A push-button was pressed: %02X (%d)", id, index));
            if (pressed) {
                // A positive state means the button was released last time, so this press is new:
                // the state drops to 0 and the press event fires. While the state stays 0, every
                // further pressed message is treated as a hold.
                if (buttonStates[index] > 0) {
                    log.debug("This button was pressed for the first time after previous press");
                    //First time processing, button just pressed
                    buttonStates[index] = 0;
                    processButtonPress(index);
                } else {
                    log.debug("This button is already pressed - processing button hold");
                    processButtonHold(index, length);
                }
            } else {
                log.debug("This button has been just released - processing button release");
                // The release length becomes the new state. A release with length 0 or a negative
                // length keeps the state at or below 0, so the next pressed message is handled as
                // a hold instead of a new press.
                buttonStates[index] = length;
                processButtonRelease(index, false);
            }
        }
        log.end();
    }

    /**
     * Handles the climate wheel press byte: 1 = pressed, 0 = released.
     * The other value is considered
     * impossible and does not change the internal state of the wheel.
     *
     * @param pressed the variable sent by the CAN service, 1 means pressed, 0 -
     *                released.
     */
    public void setClimateWheelPress(byte pressed) {
        log.start(LogLevel.DEBUG, "setClimateWheelPress", "pressed: ", pressed);
        // Only transitions send events. Repeated 1s or 0s are ignored, and other values leave the
        // state unchanged.
        if (pressed == 0x01) {
            if (!climateWheelPressed) {
                log.debug("Climate wheel was pressed");
                climateWheelPressed = true;
                sendBooleanIntent("com.fentevik.intent.canmessage.CLIMATE_WHEEL_PRESS", true, false, false);
            } else {
                log.debug("Climate wheel is already pressed - ignoring this message");
            }
        } else if (pressed == 0x00) {
            if (climateWheelPressed) {
                log.debug("Climate wheel was released");
                climateWheelPressed = false;
                sendBooleanIntent("com.fentevik.intent.canmessage.CLIMATE_WHEEL_PRESS", false, false, false);
            } else {
                log.debug("Climate wheel is already released - ignoring this message");
            }
        } else {
            log.warn(String.format("Unrecognized pressed byte: %02X", pressed));
        }
        log.end(LogLevel.DEBUG);
    }

    /**
     * Sets brake pedal state using the CAN module message.
     */
    public void setBrakePedalState(boolean brakePedalState) {
        log.start("setBrakePedalState", "brakePedalState: ", brakePedalState);
        if (brakePedalOn == brakePedalState) {
            log.end("brakePedalOn = brakePedalState - returning");
            return;
        }
        // The state is only stored; no event is sent for brake pedal changes.
        brakePedalOn = brakePedalState;
        log.end();
    }

    /**
     * Sets the doors states and fires the doors events when any of them changes.
     */
    public void setDoorsStates(boolean frontLeftDoorOpenFlag,
                               boolean frontRightDoorOpenFlag, boolean rearLeftDoorOpenFlag,
                               boolean rearRightDoorOpenFlag, boolean rearDoorOpenFlag) {
        log.start("setDoorsStates",
                "frontLeftDoorOpenFlag: ", frontLeftDoorOpenFlag,
                ", frontRightDoorOpenFlag: ", frontRightDoorOpenFlag,
                ", rearLeftDoorOpenFlag: ", rearLeftDoorOpenFlag,
                ", rearRightDoorOpenFlag: ", rearRightDoorOpenFlag,
                ", rearDoorOpenFlag: ", rearDoorOpenFlag);

        // Only the four side doors feed DOORS_OPEN and DOORS_STATE. The rear door is tracked and
        // reported separately below.
        if ((frontLeftDoorOpenFlag != doorsOpen[0])
                || (frontRightDoorOpenFlag != doorsOpen[1])
                || (rearLeftDoorOpenFlag != doorsOpen[2])
                || (rearRightDoorOpenFlag != doorsOpen[3])) {
            doorsOpen[0] = frontLeftDoorOpenFlag;
            doorsOpen[1] = frontRightDoorOpenFlag;
            doorsOpen[2] = rearLeftDoorOpenFlag;
            doorsOpen[3] = rearRightDoorOpenFlag;
            // All four entries are written before either event is sent, so DOORS_OPEN and
            // DOORS_STATE agree.
            sendBooleanIntent("com.fentevik.intent.canmessage.DOORS_OPEN", areDoorsOpen(), false, true);
            // Send DOORS_STATE event
            fireObjectEvent("com.fentevik.intent.canmessage.DOORS_STATE", doorsOpen, false);
            // The door toast is built and shown only when logging is enabled.
            if (LogConfig.isEnabled()) {
                StringBuilder builder = new StringBuilder(
                        "Doors state has changed - open doors:");
                StringBuilder closedDoorsBuilder = new StringBuilder("; closed doors:");
                if (frontLeftDoorOpenFlag) {
                    builder.append(" FL");
                } else {
                    closedDoorsBuilder.append(" FL");
                }
                if (frontRightDoorOpenFlag) {
                    builder.append(" FR");
                } else {
                    closedDoorsBuilder.append(" FR");
                }
                if (rearLeftDoorOpenFlag) {
                    builder.append(" RL");
                } else {
                    closedDoorsBuilder.append(" RL");
                }
                if (rearRightDoorOpenFlag) {
                    builder.append(" RR");
                } else {
                    closedDoorsBuilder.append(" RR");
                }
                builder.append(closedDoorsBuilder);
                showToast(builder.toString());
            }
        }
        if (rearDoorOpenFlag != rearDoorOpen) {
            rearDoorOpen = rearDoorOpenFlag;
            sendBooleanIntent("com.fentevik.intent.canmessage.REAR_DOOR_STATE", rearDoorOpen, false, true);
            showToast("Rear door state has changed: " + rearDoorOpenFlag);
        }
        log.end();
    }

    /**
     * Returns the button ID for the given index.
     */
    public byte buttonIndexToId(int index) {
        // This is the inverse of buttonIdToIndex except at index 10, which always returns 0x6E
        // even though 0x6F also maps there. 127 marks an unknown index and has no entry in the
        // forward table.
        switch (index) {
            case 0:
                return 0x01;
            case 1:
                return 0x31;
            case 2:
                return 0x32;
            case 3:
                return 0x33;
            case 4:
                return 0x34;
            case 5:
                return 0x35;
            case 6:
                return 0x36;
            case 7:
                return 0x37;
            case 8:
                return 0x38;
            case 9:
                return 0x39;
            case 10:
                return 0x6E;
            case 11:
                return 0x6C;
            case 12:
                return 0x6D;
            case 13:
                return (byte) 0xE0;
            case 14:
                return (byte) 0xFF;
            case 15:
                return 0x6A;
            case 16:
                return 0x6B;
            case 17:
                return (byte) 0x81;
            case 18:
                return (byte) 0x82;
            case 19:
                return (byte) 0x91;
            case 20:
                return (byte) 0x92;
            case 21:
                return (byte) 0x83;
            case 22:
                return (byte) 0x84;
            case 23:
                return (byte) 0x93;
            default:
                log.warn("Unrecognized button index: ", index);
                return 127;
        }
    }

    /**
     * Processes car button hold action.
     * Performs actions for long button click.
     *
     * @param index  the index
     * @param length the length
     */
    private void processButtonHold(int index, byte length) {
        log.start(LogLevel.DEBUG, "processButtonHold", "index: ", index, ", length: ", length);
        switch (index) {
            case 11:
            case 19: {
                // Fast forward
                if (preferences.getBoolean("control_audio_player", true)) {
                    log.debug("Player control is enabled - checking EHU state...");
                    // Operator precedence makes this (EHU requested and not AUX) or menu shown, so
                    // a visible menu blocks player control even with the EHU off.
                    if (EhuStateManager.getInstance().isEhuRequested()
                            && !EhuStateManager.getInstance().isAuxState() || displayState.isMenu()) {
                        log.debug("EHU is on and AUX input is not selected - ignoring right or wheel-up button hold");
                    } else {
                        // EHU is off, use player
                        log.debug("EHU is off or AUX input is selected - checking hold timeout and fastForwardInProgress...");
                        // length is a signed byte, and a hold starts fast forward once it exceeds
                        // 10. fastForwardInProgress stops later hold messages from starting it
                        // again. Raw values from 0x80 up read as negative and never pass this
                        // test.
                        if ((length > 10) && !fastForwardInProgress) {
                            // Wheel-Up button held long enough
                            log.debug("Right or wheel-up button hold - starting fastForward...");
                            AudioPlayerFactory.getInstance(service).startFastForward();
                            fastForwardInProgress = true;
                            // useSimpleEvents is true only for the single fire call between these
                            // two assignments.
                            useSimpleEvents = true;
                            fireStringEvent("com.fentevik.intent.service.SHOW_TOAST_STRING",
                                    "FastForward started", false);
                            useSimpleEvents = false;
                        }
                    }
                } else {
                    log.debug("Player control is disabled - ignoring right or wheel-up button hold");
                }
            }
            break;
            case 12:
            case 20: {
                // Rewind
                if (preferences.getBoolean("control_audio_player", true)) {
                    log.debug("Player control is enabled - checking EHU state...");
                    if (EhuStateManager.getInstance().isEhuRequested()
                            && !EhuStateManager.getInstance().isAuxState() || displayState.isMenu()) {
                        log.debug("EHU is on and AUX input is not selected - ignoring left or wheel-down button hold");
                    } else {
                        // EHU is off, use player
                        log.debug("EHU is off or AUX input is selected - checking hold timeout and rewindInProgress...");
                        // Same threshold and guard as fast forward, applied to rewind.
                        if ((length > 10) && !rewindInProgress) {
                            // Wheel-Down button held long enough
                            log.debug("Left or wheel-down button hold - starting rewind...");
                            AudioPlayerFactory.getInstance(service).startRewind();
                            rewindInProgress = true;
                            showToast("Rewind started");
                        }
                    }
                } else {
                    log.debug("Player control is disabled - ignoring left or wheel-down button hold");
                }
            }
            break;
            default:
                break;
        }
        log.end(LogLevel.DEBUG);
    }

    /**
     * Processes car button release action.
     * Performs actions for casual or long button click execution.
     *
     * @param index   the index
     * @param isWheel true, if wheel was rotated, false if button was released
     */
    private void processButtonRelease(int index, boolean isWheel) {
        log.start(LogLevel.DEBUG, "processButtonRelease", "index: ", index, ", length: ",
                buttonStates[index], ", isWheel: ", isWheel);
        // Fire CAR_BUTTON_RELEASED event
        fireObjectEvent("com.fentevik.intent.canmessage.CAR_BUTTON_RELEASED",
                new CarButton(index, buttonStates[index]), false);
        if (isWheel) {
            // Broadcasting wheel index and byte length
            sendWheelButtonIntent(index);
        } else {
            // Broadcasting index and byte length
            sendButtonIntent(index);
        }
        // Check the button
        if (index == 23) {
            log.debug("Right wheel was moved - checking if EHU is on...");
            if (!EhuStateManager.getInstance().isEhuRequested()) {
                // EHU is off
                log.debug("EHU is off - checking if audio and volume control is enabled in Settings...");
                if (preferences.getBoolean(
                        "control_volume", false)) {
                    log.debug("Audio and volume control enabled - checking action...");
                    // For index 23, buttonStates holds the direction just stored by setCarButtons.
                    // -1 lowers and 1 raises the music stream by one step, showing the system
                    // volume UI.
                    if (buttonStates[index] == -1) {
                        // Wheel was moved down
                        log.debug("The wheel was moved down - decreasing volume...");
                        audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI);
                    } else if (buttonStates[index] == 1) {
                        // Wheel was moved up
                        log.debug("The wheel was moved up - increasing volume...");
                        audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI);
                    } else {
                        log.warn("Unknown wheel movement code - ignoring right wheel moving");
                    }
                } else {
                    log.debug("Audio and volume control is disabled - ignoring right wheel moving");
                }
            } else {
                log.debug("EHU is on - ignoring right wheel moving");
            }
        } else if ((index == 11)
                || (index == 19)) {
            // Right or wheel-up button: play or stop fast forward
            log.debug("Right or wheel-up button was released - checking settings...");
            if (preferences.getBoolean(
                    "control_audio_player", true)) {
                log.debug("Player control is enabled - checking hold time...");
                // 10 is the same dividing line processButtonHold uses: a release of 10 or less is
                // a click, and above 10 it ends a hold. A long release that never started fast
                // forward does nothing.
                if (buttonStates[index] <= 10) {
                    // Executing casual click
                    log.debug("It was release after press - checking previous press...");
                    // The queued check is cancelled first so the single-click task cannot run
                    // while this release is being decided.
                    clickHandler.removeCallbacks(clickRunnable);
                    // pendingClickButton is read and written here only under wheelLock.
                    synchronized (wheelLock) {
                        // Any pending button counts as the first click, not only this index. For
                        // example, index 11 followed within 500 ms by index 12 is taken as a
                        // double-click of index 12 and stops playback.
                        if (pendingClickButton != null) {
                            log.debug("Double-click detected - playing music");
                            AudioPlayerFactory.getInstance(service).togglePlayPause();
                            pendingClickButton = null;
                            useSimpleEvents = true;
                            fireStringEvent(
                                    "com.fentevik.intent.service.SHOW_TOAST_STRING",
                                    "Right or wheel-up button double-press processed",
                                    false);
                            useSimpleEvents = false;
                        } else {
                            log.debug("Single-click detected - checking EHU state...");
                            if (EhuStateManager.getInstance().isEhuRequested()
                                    && !EhuStateManager.getInstance().isAuxState() || displayState.isMenu()) {
                                log.debug("EHU is on and AUX input is not selected - ignoring right or wheel-up button single click");
                            } else {
                                // EHU is off, use player
                                log.debug("EHU is off or AUX input is selected - scheduling double-click check...");
                                pendingClickButton = index;
                                // A second short release within 500 ms removes this task above.
                                // Otherwise clickRunnable runs after 500 ms with
                                // pendingClickButton still holding this index.
                                clickHandler.postDelayed(clickRunnable, 500);
                            }
                        }
                    }
                } else {
                    // Executing hold click
                    log.debug("It was release after hold - stopping fastForward...");
                    if (fastForwardInProgress) {
                        AudioPlayerFactory.getInstance(service)
                                .stopFastForward();
                        fastForwardInProgress = false;
                        useSimpleEvents = true;
                        fireStringEvent("com.fentevik.intent.service.SHOW_TOAST_STRING",
                                "FastForward stopped", false);
                        useSimpleEvents = false;
                    } else {
                        log.debug("Nothing to stop - rewind was not in progress");
                    }
                }
            } else {
                log.debug("Player control is disabled - ignoring right or wheel-up button release");
            }
        } else if ((index == 12)
                || (index == 20)) {
            // Left or wheel-down button: stop or stop rewind
            log.debug("Left or wheel-down button was released - checking settings...");
            if (preferences.getBoolean(
                    "control_audio_player", true)) {
                log.debug("Player control is enabled - checking hold time...");
                if (buttonStates[index] <= 10) {
                    // Executing casual click
                    log.debug("It was release after press - checking previous press...");
                    clickHandler.removeCallbacks(clickRunnable);
                    synchronized (wheelLock) {
                        if (pendingClickButton != null) {
                            log.debug("Double-click detected - stopping music");
                            AudioPlayerFactory.getInstance(service).stop();
                            pendingClickButton = null;
                            showToast("Left or wheel-down button double-press processed");
                        } else {
                            log.debug("Single-click detected - checking EHU state...");
                            if (EhuStateManager.getInstance().isEhuRequested()
                                    && !EhuStateManager.getInstance().isAuxState() || displayState.isMenu()) {
                                log.debug("EHU is on and AUX input is not selected - ignoring left or wheel-down button single click");
                            } else {
                                // EHU is off, use player
                                log.debug("EHU is off or AUX input is selected - scheduling double-click check...");
                                pendingClickButton = index;
                                clickHandler.postDelayed(clickRunnable, 500);
                            }
                        }
                    }
                } else {
                    // Executing hold click
                    log.debug("It was release after hold - stopping rewind...");
                    if (rewindInProgress) {
                        AudioPlayerFactory.getInstance(service).stopRewind();
                        rewindInProgress = false;
                        useSimpleEvents = true;
                        fireStringEvent("com.fentevik.intent.service.SHOW_TOAST_STRING",
                                "Rewind stopped", false);
                        useSimpleEvents = false;
                    } else {
                        log.debug("Nothing to stop - rewind was not in progress");
                    }
                }
            } else {
                log.debug("Player control is disabled - ignoring left or wheel-down button release");
            }
        }
        log.end(LogLevel.DEBUG);
    }
}
