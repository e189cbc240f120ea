/*
 * Runs the connection to an adapter as a singleton state machine: init stores the handler, service
 * and preferences and registers with the EventBus, and each call to operate performs the step for
 * the current AdapterState, usually scheduling the next one by reposting operateTask on the
 * handler. After setupDevice creates, initializes and opens a Transport, the handshake asks for a
 * serial number, first at the default speed and then at LOW speed. It then asks for software
 * versions, switches to HIGH speed if it came up at LOW, and ends with a CarPC run request that
 * moves the state to WORKING. Control actions arrive as ButtonEvents and replies as MessageEvents;
 * the serial number, version and command result from the replies are stored under resultLock for
 * the next operate step to read. Timeouts, refused or unexpected command results, a version below
 * the minimum and transport failures post a service-stop event, while failed setups retry every
 * five seconds unless the screen is off.
 */
package com.fentevik.carservice.device;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.droidoncar.core.R;
import com.fentevik.carservice.CANService;
import com.fentevik.carservice.PopupManager;
import com.fentevik.carservice.audio.AudioPlayerFactory;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.testdevice.DumpTestDevice;
import com.fentevik.carservice.testdevice.UsbDeviceHandler;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.event.Bundle2;
import com.fentevik.carservice.event.CommandResultEvent;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.event.MessageEvent;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.menu.AudioMenu;
import com.fentevik.carservice.menu.BoardComputerMenu;
import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.menu.ClimateMenu;
import com.fentevik.carservice.menu.ClimateState;
import com.fentevik.carservice.menu.EhuStateManager;
import com.fentevik.carservice.menu.PopupMessageManager;
import com.fentevik.carservice.menu.SettingsMenu;
import com.fentevik.carservice.menu.TripComputer;
import com.fentevik.carservice.settings.SettingsCodecFactory;
import com.fentevik.carservice.menu.VehicleStateManager;
import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.LicenseManager;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

public class AdapterController {

    /**
     * Wait after each of the first two serial requests and after the first LOW-speed one, and also
     * the pause after switching the transport to HIGH speed before the CarPC run request.
     */
    private static final long MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL = 1000;
    /**
     * Used only between the counted serial retries at LOW speed.
     */
    private static final long MILLISECONDS_BETWEEN_SERIAL_REQUESTS = 500;
    private static final long MILLISECONDS_BETWEEN_VERSION_REQUESTS = 500;
    /**
     * Interval between retries of the set-high-speed and CarPC run requests on the LOW-speed path.
     */
    private static final long MILLISECONDS_BETWEEN_COMMAND_REQUESTS = 500;
    /**
     * Smallest delay used to schedule the next operate tick, meaning "run the next step almost at
     * once".
     */
    private static final long MILLISECONDS_BETWEEN_OPERATIONS = 10;
    /**
     * Used as the retry interval for adapter reset requests in REQUESTED_ADAPTER_RESET.
     */
    private static final long MILLISECONDS_BETWEEN_SCREEN_ON_COMMAND_REQUESTS = 100;
    /**
     * Wait before another setup attempt after a failed setup or a detach while the screen is on.
     */
    private static final long MILLISECONDS_BETWEEN_CONNECTION_ATTEMPTS = 5000;
    /**
     * Multiplier for the adapter_init_delay preference, so a stored "3" gives a 3000 ms wait
     * before the first connect.
     */
    private static final long MILLISECONDS_DEFAULT_INITIALIZATION_DELAY = 1000;

    /**
     * Each counted stage sets requestCounter to 1 with its first request and retries only while
     * the counter is below this. That makes at most 20 requests per stage: the counter reaches 20
     * with the 20th request, and the next empty tick stops the service.
     */
    private static final int MAX_REQUEST_COUTER = 20;

    /**
     * Versions below this fail checkSoftwareVersion, which shows a toast; the caller then stops
     * the service.
     */
    private static final int MIN_SOFTWARE_VERSION = 110;

    /**
     * Command result bytes are compared against these two values; any other value stops the
     * service and logs it in hex.
     */
    private static final byte RESULT_SUCCESS = 0x00;
    private static final byte RESULT_ACCESS_DENIED = 0x03;

    private static final Logger log = new Logger(AdapterController.class);
    /**
     * volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile AdapterController instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Event handlers write serialNumber, softwareVersion and commandResult under this lock, and
     * operate reads each one into a local under it before deciding.
     */
    private static final Object resultLock = new Object();
    /**
     * Guards creating, opening and closing the transport together with the state check in
     * getDevice.
     */
    private static final Object deviceLock = new Object();

    private Handler handler;
    /**
     * Built once in init; every scheduling site removes this same Runnable before posting it
     * again, which keeps at most one operate tick pending from those sites.
     */
    private Runnable operateTask;
    private CANService canService;
    private Transport device;
    private SharedPreferences preferences;
    /**
     * Set by the SCREEN_OFF action and cleared in handleScreenOn; while true, failed setups and
     * detaches park in DISCONNECTED instead of scheduling a retry.
     */
    private boolean screenOff;
    /**
     * Starts true and is cleared after each successful setup; screen-on and reconnect handling
     * pause the queue and close the device first only when this is false.
     */
    private boolean usbDeviceDetached = true;
    /**
     * Attempt count for the current counted stage, checked against MAX_REQUEST_COUTER.
     */
    private int requestCounter;
    /**
     * Null means no reply yet; operate clears it before a new serial request so only a fresh reply
     * moves the handshake on.
     */
    private String serialNumber;
    private Integer softwareVersion;
    /**
     * Last accepted command result for currentCommandRequestId; cleared before each command
     * request so an older result is not taken for the new one.
     */
    private Byte commandResult;
    /**
     * Id returned by CommandSender for the latest request; COMMAND_RESULT events count only when
     * their id matches it, and it is set to null on reaching WORKING so later results are ignored.
     */
    private Byte currentCommandRequestId;

    /**
     * Selects the step operate runs; getDevice compares its ordinal, so its position in the enum
     * matters as well as its value.
     */
    private AdapterState state = AdapterState.STOPPED;

    /**
     * getDevice treats every constant declared from CONNECTED onward as connected. This includes
     * SLEEPING and REQUESTED_ADAPTER_RESET, while DISCONNECTED, RECONNECT_ON_DETACH and
     * CONNECT_ERROR come before it. Where a new constant is placed therefore decides whether the
     * transport is handed out in that state.
     */
    public enum AdapterState {
        STOPPED,
        INITIALIZED,
        PENDING_CONNECT,
        DISCONNECTED,
        RECONNECT_ON_DETACH,
        CONNECT_ERROR,
        CONNECTED,
        FIRST_REQUESTED_SERIAL,
        SECOND_REQUESTED_SERIAL,
        REQUESTED_SERIAL_LOW,
        SERIAL_CHECK_LOW,
        REQUESTED_VERSIONS_LOW,
        REQUESTED_SET_HIGH_SPEED,
        SWITCHED_TO_HIGH_SPEED,
        REQUESTED_CARPC_RUN,
        SERIAL_CHECK_HIGH,
        REQUESTED_VERSIONS_HIGH,
        WORKING,
        SLEEPING,
        REQUESTED_ADAPTER_RESET
    }

    private AdapterController() {
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test under instanceLock stops two threads from both creating one.
     */
    public static AdapterController getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AdapterController();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike a screen-on or reconnect, a detach shuts the queue down rather than pausing it.
     * closeDevice sets STOPPED, which is then replaced by DISCONNECTED, and then by
     * RECONNECT_ON_DETACH when the screen is on, so that the tick five seconds later runs
     * reconnectDevice(false).
     */
    private void handleAdapterDetached() {
        log.start("adapterDetached");
        usbDeviceDetached = true;
        log.verbose("Shutting down QueueManager and closing device");
        QueueManager.getInstance().shutdown();
        closeDevice();
        requestCounter = 1;
        state = AdapterState.DISCONNECTED;
        // Posts the same status value that reconnectDevice sends after a failed reconnect.
        sendNotifyUserEvent(1);
        if (!screenOff) {
            log.debug("Screen is on - waiting ", MILLISECONDS_BETWEEN_CONNECTION_ATTEMPTS, " milliseconds and trying to reconnect");
            state = AdapterState.RECONNECT_ON_DETACH;
            handler.removeCallbacks(operateTask);
            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_CONNECTION_ATTEMPTS);
        } else {
            log.debug("Screen is off - waiting when screen will be on");
        }
        log.end();
    }

    /**
     * State goes to STOPPED under deviceLock before the close, so getDevice returns null from that
     * moment; callers that need another state set it after this returns. The device field keeps
     * the closed transport until the next createDevice replaces it.
     */
    private void closeDevice() {
        log.start("closeDevice");
        synchronized (deviceLock) {
            state = AdapterState.STOPPED;
            if (device != null) {
                log.verbose("Closing device");
                device.close();
            }
        }
        log.end();
    }

    /**
     * Maps the adapter_type preference, defaulting to "1", onto a new transport: "1" gives
     * UsbDeviceHandler and "3" gives DumpTestDevice. Any other value leaves device unchanged and
     * returns false, which makes setupDevice fail.
     */
    private boolean createDevice() {
        log.start("createDevice");
        String adapterType = preferences.getString("adapter_type", "1");
        log.debug("Got adapterType: ", adapterType);
        if ("1".equals(adapterType)) {
            device = new UsbDeviceHandler();
            log.end("USB device created - returning true");
            return true;
        } else if ("3".equals(adapterType)) {
            device = new DumpTestDevice();
            log.end("Test device created - returning true");
            return true;
        }
        log.end(LogLevel.ERROR, "Unknown device type - returning false");
        return false;
    }

    /**
     * On failure the transport's status code is posted as a user notification before returning
     * false.
     */
    private boolean initializeDevice() {
        log.start("initializeDevice");
        if (device == null) {
            log.end(LogLevel.ERROR, "Device is null - returning false");
            return false;
        }
        if (!device.initialize(canService)) {
            sendNotifyUserEvent(device.getStatus());
            log.end(LogLevel.ERROR, "Could not initialize device with status: ", device.getStatus(), " - setting notification and returning false");
            return false;
        }
        log.end("Device initialized - returning true");
        return true;
    }

    /**
     * The transport's status is posted as a notification whether or not the open succeeded, and
     * the open result is returned unchanged.
     */
    private boolean openDevice() {
        log.start("openDevice");
        if (device == null) {
            log.end(LogLevel.ERROR, "Device is null - returning false");
            return false;
        }
        boolean isOpen = device.open();
        log.debug("Device open result: ", isOpen, " - setting speed and notification");
        sendNotifyUserEvent(device.getStatus());
        log.end();
        return isOpen;
    }

    /**
     * Called only on the first successful connect: it hands canService to each state and menu
     * singleton and to PopupManager, then clears usbDeviceDetached and starts the queue. Later
     * reconnects skip the service wiring and only clear the flag and start the queue.
     */
    private void postConnect() {
        log.start("postConnect");
        CarStateManager.getInstance().setService(canService);
        EhuStateManager.getInstance().setService(canService);
        ClimateState.getInstance().setService(canService);
        ClimateMenu.getInstance().setService(canService);
        BoardComputerMenu.getInstance().setService(canService);
        SettingsMenu.getInstance().setService(canService);
        AudioMenu.getInstance().setService(canService);
        TripComputer.getInstance().setService(canService);
        VehicleStateManager.getInstance().setService(canService);
        PopupMessageManager.getInstance().setService(canService);
        DeviceState.getInstance().setService(canService);
        PopupManager.getInstance().init(canService);
        usbDeviceDetached = false;
        log.verbose("Starting QueueManager");
        QueueManager.getInstance().start();
        log.end();
    }

    /**
     * Pauses the queue and moves to REQUESTED_ADAPTER_RESET without sending anything. The counter
     * starts at 0 because the first operate tick, 10 ms later, sends the first reset request and
     * raises it to 1.
     */
    private void rebootAdapter() {
        log.start("rebootAdapter");
        log.verbose("Pausing QueueManager");
        QueueManager.getInstance().pause();
        log.verbose("Requesting adapter reboot");
        commandResult = null;
        requestCounter = 0;
        state = AdapterState.REQUESTED_ADAPTER_RESET;
        handler.removeCallbacks(operateTask);
        handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_OPERATIONS);
        log.end();
    }

    /**
     * Acts only on a change from screen off to on, and only in DISCONNECTED or WORKING. A device
     * still attached is paused and closed first, then set up again with reconnectDevice(false), so
     * the whole handshake runs again from CONNECTED.
     */
    private void handleScreenOn() {
        log.start("screenOn");
        if (screenOff) {
            screenOff = false;
            if (AdapterState.DISCONNECTED.equals(state) || AdapterState.WORKING.equals(state)) {
                log.verbose("Screen is on, usbDeviceDetached: ", usbDeviceDetached);
                if (!usbDeviceDetached) {
                    log.verbose("Pausing QueueManager and closing device");
                    QueueManager.getInstance().pause();
                    closeDevice();
                }
                log.verbose("Trying to reopen device");
                reconnectDevice(false);
            } else {
                log.end("State is ", state.name(), " - ignoring screen on event");
            }
        } else {
            log.end("Screen is already on - ignoring screen on event");
        }
    }

    /**
     * Cancels the pending tick and sets STOPPED, so no further step runs until an event schedules
     * one. Callers that afterwards set CONNECT_ERROR replace the STOPPED state, and CONNECT_ERROR
     * has no step of its own.
     */
    private void sendServiceStopEvent() {
        log.start("sendServiceStopOnErrorEvent");
        handler.removeCallbacks(operateTask);
        state = AdapterState.STOPPED;
        EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.service.SERVICE_STOP"));
        log.end();
    }

    /**
     * The whole create, initialize and open sequence runs under deviceLock, so getDevice never hands
     * out a transport that is half set up.
     */
    private boolean setupDevice() {
        log.start("setupDevice");
        synchronized (deviceLock) {
            if (!createDevice()) {
                log.end("Could not create device - returning false");
                return false;
            }
            if (!initializeDevice()) {
                log.end("Could not initialize device - returning false");
                return false;
            }
            if (!openDevice()) {
                log.end("Could not open device - returning false");
                return false;
            }
            log.end("All actions succeeded - returning true");
            return true;
        }
    }

    /**
     * Stops the queue and closes the device before resetting the state holders, CommandSender,
     * AudioPlayerFactory and PopupManager. It then unregisters from the EventBus, so no
     * ButtonEvent or MessageEvent reaches this instance until init registers it again.
     */
    private void shutdown() {
        log.start("shutdown");
        handler.removeCallbacks(operateTask);
        log.verbose("Shutting down queue manager");
        QueueManager.getInstance().shutdown();
        log.verbose("Closing device");
        closeDevice();
        log.verbose("Resetting data structures");
        CarStateManager.getInstance().reset();
        EhuStateManager.getInstance().reset();
        ClimateState.getInstance().reset();
        ClimateMenu.getInstance().reset();
        BoardComputerMenu.getInstance().reset();
        SettingsMenu.getInstance().reset();
        AudioMenu.getInstance().reset();
        TripComputer.getInstance().reset();
        VehicleStateManager.getInstance().reset();
        PopupMessageManager.getInstance().reset();
        DeviceState.getInstance().reset();
        CommandSender.reset();
        AudioPlayerFactory.reset();
        PopupManager.getInstance().unregister();
        EventBus.getInstance().unregister(this);
        log.end();
    }

    /**
     * Must run before any other instance method, since handler, operateTask, canService and
     * preferences are all used unchecked elsewhere. It schedules no tick; the first operate call
     * comes from the DEVMANAGER_START action.
     */
    public void init(CANService service, Handler handler) {
        log.start("init");
        this.handler = handler;
        this.operateTask = this::operate;
        this.canService = service;
        preferences = PreferenceManager.getDefaultSharedPreferences(service);
        // The guard keeps a repeated init from registering this instance twice.
        if (!EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().register(this);
        }
        state = AdapterState.INITIALIZED;
        log.end();
    }

    /**
     * Runs one step of the adapter connection state machine; further steps are scheduled through the handler.
     */
    @SuppressLint("DefaultLocale")
    public void operate() {
        log.start("operate");
        try {
            switch (state) {
                case INITIALIZED:
                    log.verbose("State was INITIALIZED.");
                    // Converts the stored delay: "0", a negative number or an unparsable value all
                    // give 10 ms. A positive n gives n × 1000 ms, so "5" waits 5000 ms in
                    // PENDING_CONNECT before the first setup.
                    String delayString = preferences.getString("adapter_init_delay", "0");
                    long delay = 0;
                    try {
                        delay = Integer.parseInt(delayString);
                    } catch (NumberFormatException ignore) {
                        // an invalid value means no delay
                    }
                    if (delay <= 0) {
                        delay = MILLISECONDS_BETWEEN_OPERATIONS;
                    } else {
                        delay *= MILLISECONDS_DEFAULT_INITIALIZATION_DELAY;
                    }
                    log.verbose("Setting state to PENDING_CONNECT and connecting to the device in ", delay, " milliseconds.");
                    state = AdapterState.PENDING_CONNECT;
                    handler.removeCallbacks(operateTask);
                    handler.postDelayed(operateTask, delay);
                    break;
                case PENDING_CONNECT:
                    log.verbose("State was PENDING_CONNECT, setting up device.");
                    // true makes a successful setup run postConnect; a failure stays in
                    // PENDING_CONNECT and retries every five seconds unless the screen is off.
                    reconnectDevice(true);
                    break;
                case CONNECTED:
                    log.verbose("State was CONNECTED, requesting first serial number and checking in ",
                            MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL, " milliseconds.");
                    serialNumber = null;
                    try {
                        // A single-byte write goes out before every serial request. If it throws
                        // TransportException, the service is stopped and the state left at
                        // CONNECT_ERROR.
                        device.write(new byte[]{85});
                        currentCommandRequestId = CommandSender.requestSerial();
                        state = AdapterState.FIRST_REQUESTED_SERIAL;
                        handler.removeCallbacks(operateTask);
                        handler.postDelayed(operateTask, MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL);
                    } catch (TransportException e) {
                        log.error("DeviceNotInitializedException while writing, setting state to CONNECT_ERROR");
                        sendServiceStopEvent();
                        state = AdapterState.CONNECT_ERROR;
                    }
                    break;
                // A serial already stored skips the LOW-speed path and goes to SERIAL_CHECK_HIGH.
                // That branch schedules no tick, so the next step runs on the next operate call,
                // such as the one the DEVMANAGER_START action posts.
                case FIRST_REQUESTED_SERIAL: {
                    log.verbose("State was FIRST_REQUESTED_SERIAL, checking serial number.");
                    String receivedSerial;
                    synchronized (resultLock) {
                        receivedSerial = serialNumber;
                    }
                    if (receivedSerial == null) {
                        log.verbose("Serial number was not received, requesting serial number again and checking in ",
                                MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL, " milliseconds.");
                        try {
                            device.write(new byte[]{85});
                            currentCommandRequestId = CommandSender.requestSerial();
                            state = AdapterState.SECOND_REQUESTED_SERIAL;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL);
                        } catch (TransportException ex) {
                            log.error("DeviceNotInitializedException while writing, setting state to CONNECT_ERROR");
                            sendServiceStopEvent();
                            state = AdapterState.CONNECT_ERROR;
                        }
                    } else {
                        log.verbose("Serial number was received, checking license.");
                        state = AdapterState.SERIAL_CHECK_HIGH;
                        LicenseManager.startDevManagerIfLicensed(canService, receivedSerial);
                    }
                    break;
                }
                // With still no serial after the second request, the transport is switched to LOW
                // speed and a counted retry loop begins, with requestCounter 1 standing for the
                // request sent here. If setSpeed fails, the service stops and the state becomes
                // CONNECT_ERROR.
                case SECOND_REQUESTED_SERIAL: {
                    log.verbose("State was SECOND_REQUESTED_SERIAL, checking serial number.");
                    String receivedSerial;
                    synchronized (resultLock) {
                        receivedSerial = serialNumber;
                    }
                    if (receivedSerial == null) {
                        log.verbose("Serial number was not received, switching speed to LOW and requesting serial number again in ",
                                MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL, " milliseconds.");
                        if (device.setSpeed(Transport.Speed.LOW)) {
                            try {
                                device.write(new byte[]{85});
                                currentCommandRequestId = CommandSender.requestSerial();
                                requestCounter = 1;
                                state = AdapterState.REQUESTED_SERIAL_LOW;
                                handler.removeCallbacks(operateTask);
                                handler.postDelayed(operateTask, MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL);
                            } catch (TransportException ex) {
                                log.error("DeviceNotInitializedException while writing, setting state to CONNECT_ERROR");
                                sendServiceStopEvent();
                                state = AdapterState.CONNECT_ERROR;
                            }
                        } else {
                            log.error("Could not set device speed to LOW, setting state to CONNECT_ERROR");
                            sendServiceStopEvent();
                            state = AdapterState.CONNECT_ERROR;
                        }
                    } else {
                        log.verbose("Serial number was received, checking license.");
                        state = AdapterState.SERIAL_CHECK_HIGH;
                        LicenseManager.startDevManagerIfLicensed(canService, receivedSerial);
                    }
                    break;
                }
                // Retries every 500 ms while the counter is below 20. The first check comes 1000
                // ms after the LOW-speed request and 19 more follow, so the service stops about
                // 10500 ms after that request if no serial arrives. A received serial leads to
                // SERIAL_CHECK_LOW without scheduling a tick here.
                case REQUESTED_SERIAL_LOW: {
                    log.verbose("State was REQUESTED_SERIAL_LOW, checking serial number.");
                    String receivedSerial;
                    synchronized (resultLock) {
                        receivedSerial = serialNumber;
                    }
                    if (receivedSerial == null) {
                        if (requestCounter < MAX_REQUEST_COUTER) {
                            log.verbose("Serial number was not received, requestCounter (", requestCounter,
                                    ") is less than ", MAX_REQUEST_COUTER, ", requesting serial number again in ",
                                    MILLISECONDS_BETWEEN_SERIAL_REQUESTS, " milliseconds.");
                            try {
                                device.write(new byte[]{85});
                                currentCommandRequestId = CommandSender.requestSerial();
                                requestCounter++;
                                handler.removeCallbacks(operateTask);
                                handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_SERIAL_REQUESTS);
                            } catch (TransportException ex) {
                                log.error("DeviceNotInitializedException while writing, setting state to CONNECT_ERROR");
                                sendServiceStopEvent();
                                state = AdapterState.CONNECT_ERROR;
                            }
                        } else {
                            log.error("Serial number was not received & MAX_REQUEST_COUTER reached - stopping service.");
                            sendServiceStopEvent();
                        }
                    } else {
                        log.verbose("Serial number was received, checking license.");
                        state = AdapterState.SERIAL_CHECK_LOW;
                        LicenseManager.startDevManagerIfLicensed(canService, receivedSerial);
                    }
                    break;
                }
                // softwareVersion is cleared before the request so that a version from an earlier
                // pass cannot satisfy the check.
                case SERIAL_CHECK_LOW:
                    log.verbose("State was SERIAL_CHECK_LOW, requesting versions and checking in ",
                            MILLISECONDS_BETWEEN_VERSION_REQUESTS, " milliseconds.");
                    softwareVersion = null;
                    currentCommandRequestId = CommandSender.requestVersions();
                    requestCounter = 1;
                    state = AdapterState.REQUESTED_VERSIONS_LOW;
                    handler.removeCallbacks(operateTask);
                    handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_VERSION_REQUESTS);
                    break;
                // Counted retries every 500 ms. A good version leads to the set-high-speed
                // request, because this path left the transport at LOW speed.
                case REQUESTED_VERSIONS_LOW: {
                    log.verbose("State was REQUESTED_VERSIONS_LOW, checking software version.");
                    Integer receivedVersion;
                    synchronized (resultLock) {
                        receivedVersion = softwareVersion;
                    }
                    if (receivedVersion == null) {
                        if (requestCounter < MAX_REQUEST_COUTER) {
                            log.verbose("Versions were not received, requestCounter (", requestCounter,
                                    ") is less than ", MAX_REQUEST_COUTER, ", requesting versions again in ",
                                    MILLISECONDS_BETWEEN_VERSION_REQUESTS, " milliseconds.");
                            currentCommandRequestId = CommandSender.requestVersions();
                            requestCounter++;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_VERSION_REQUESTS);
                        } else {
                            log.error("Versions were not received & MAX_REQUEST_COUTER reached - stopping service.");
                            sendServiceStopEvent();
                        }
                    } else {
                        log.verbose("Versions were received, checking software version.");
                        if (checkSoftwareVersion(receivedVersion)) {
                            log.verbose("Software version is correct, requesting switch to HIGH speed and checking result in ",
                                    MILLISECONDS_BETWEEN_COMMAND_REQUESTS, " milliseconds.");
                            commandResult = null;
                            currentCommandRequestId = CommandSender.requestSetHighSpeed();
                            requestCounter = 1;
                            state = AdapterState.REQUESTED_SET_HIGH_SPEED;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_COMMAND_REQUESTS);
                        } else {
                            log.warn(String.format("Stopping service because current adapter software version (%d) is less than minimum required one: %d.",
                                    receivedVersion, MIN_SOFTWARE_VERSION));
                            sendServiceStopEvent();
                        }
                    }
                    break;
                }
                // SUCCESS switches the local transport to HIGH and waits 1000 ms before the CarPC
                // run request. ACCESS_DENIED shows the CarPC-function toast and stops the service,
                // and a failed setSpeed ends in CONNECT_ERROR.
                case REQUESTED_SET_HIGH_SPEED: {
                    log.verbose("State was REQUESTED_SET_HIGH_SPEED, checking command result.");
                    Byte result;
                    synchronized (resultLock) {
                        result = commandResult;
                    }
                    if (result == null) {
                        if (requestCounter < MAX_REQUEST_COUTER) {
                            log.verbose("Command result not received, requestCounter (", requestCounter,
                                    ") is less than ", MAX_REQUEST_COUTER, ", requesting switch to HIGH speed again in ",
                                    MILLISECONDS_BETWEEN_COMMAND_REQUESTS, " milliseconds.");
                            currentCommandRequestId = CommandSender.requestSetHighSpeed();
                            requestCounter++;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_COMMAND_REQUESTS);
                        } else {
                            log.error("Command result was not received & MAX_REQUEST_COUTER reached - stopping service.");
                            sendServiceStopEvent();
                        }
                    } else {
                        log.verbose("Command result was received, checking it.");
                        if (result == RESULT_SUCCESS) {
                            log.verbose("Command result is SUCCESS, switching speed to HIGH and requesting start CAN transfer in ",
                                    MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL, " milliseconds.");
                            // Cleared again so that the SUCCESS just read cannot be taken as the
                            // answer to the CarPC run request sent after the speed switch.
                            commandResult = null;
                            if (device.setSpeed(Transport.Speed.HIGH)) {
                                state = AdapterState.SWITCHED_TO_HIGH_SPEED;
                                handler.removeCallbacks(operateTask);
                                handler.postDelayed(operateTask, MILLISECONDS_AFTER_CONNECT_TO_REQUEST_SERIAL);
                            } else {
                                log.error("Could not set device speed to HIGH, setting state to CONNECT_ERROR");
                                sendServiceStopEvent();
                                state = AdapterState.CONNECT_ERROR;
                            }
                        } else if (result == RESULT_ACCESS_DENIED) {
                            log.verbose("Command result is ACCESS_DENIED");
                            sendShowToastEvent(R.string.adapter_carpc_function_off);
                            log.warn("Stopping service because CarPC function is not enabled in adapter settings.");
                            sendServiceStopEvent();
                        } else {
                            log.error(String.format("Stopping service because unexpected command result has been received: %02X.",
                                    result));
                            sendServiceStopEvent();
                        }
                    }
                    break;
                }
                // Sends the first CarPC run request at HIGH speed and starts its counted retries
                // at 1.
                case SWITCHED_TO_HIGH_SPEED:
                    log.verbose("State was SWITCHED_TO_HIGH_SPEED, requesting CarPC run and checking result in ",
                            MILLISECONDS_BETWEEN_COMMAND_REQUESTS, " milliseconds.");
                    commandResult = null;
                    currentCommandRequestId = CommandSender.requestCarPCRun();
                    requestCounter = 1;
                    state = AdapterState.REQUESTED_CARPC_RUN;
                    handler.removeCallbacks(operateTask);
                    handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_COMMAND_REQUESTS);
                    break;
                // Both handshake paths end here. SUCCESS selects the settings codec and then reads
                // the adapter settings; a failed read only shows a toast. It then resumes the
                // queue, drops currentCommandRequestId and enters WORKING, which has no step, so
                // no further tick is scheduled.
                case REQUESTED_CARPC_RUN: {
                    log.verbose("State was REQUESTED_CARPC_RUN, checking command result.");
                    Byte result;
                    synchronized (resultLock) {
                        result = commandResult;
                    }
                    if (result == null) {
                        if (requestCounter < MAX_REQUEST_COUTER) {
                            log.verbose("Command result not received, requestCounter (", requestCounter,
                                    ") is less than ", MAX_REQUEST_COUTER, ", requesting CarPC run again in ",
                                    MILLISECONDS_BETWEEN_COMMAND_REQUESTS, " milliseconds.");
                            currentCommandRequestId = CommandSender.requestCarPCRun();
                            requestCounter++;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_COMMAND_REQUESTS);
                        } else {
                            log.error("Command result was not received & MAX_REQUEST_COUTER reached - stopping service.");
                            sendServiceStopEvent();
                        }
                    } else {
                        log.verbose("Command result was received, checking it.");
                        if (result == RESULT_SUCCESS) {
                            log.verbose("Command result is SUCCESS, reading adapter settings.");
                            // Runs before CommandSender.readSettings, so the settings read always
                            // follows the codec choice.
                            SettingsCodecFactory.selectCodec();
                            if (CommandSender.readSettings()) {
                                log.verbose("Adapter settings have been read successfully");
                            } else {
                                log.verbose("Failed to read adapter settings - showing notification to the user.");
                                sendShowToastEvent(R.string.adapter_settings_read_failed);
                            }
                            log.verbose("Resuming QueueManager, launching GUI if needed, and switching state to WORKING.");
                            // Resumes the queue that the reboot, sleep, screen-on and reconnect
                            // paths pause.
                            QueueManager.getInstance().resume();
                            currentCommandRequestId = null;
                            state = AdapterState.WORKING;
                            sendShowToastEvent(R.string.service_started);
                            EventBus.getInstance().post(new Bundle2("cs_service_working"));
                        } else if (result == RESULT_ACCESS_DENIED) {
                            log.verbose("Command result is ACCESS_DENIED");
                            // On this path ACCESS_DENIED is reported to the user as a CarPC run
                            // request made at LOW speed.
                            sendShowToastEvent(R.string.adapter_low_speed_carpc_run_request);
                            log.error("Stopping service because CAR_PC_RUN request has been performed on LOW speed.");
                            sendServiceStopEvent();
                        } else {
                            log.error(String.format("Stopping service because unexpected command result has been received: %02X.",
                                    result));
                            sendServiceStopEvent();
                        }
                    }
                    break;
                }
                // Default-speed path: the serial came without a speed switch, so versions are
                // requested directly, again clearing softwareVersion first.
                case SERIAL_CHECK_HIGH:
                    log.verbose("State was SERIAL_CHECK_HIGH, requesting versions and checking in ",
                            MILLISECONDS_BETWEEN_VERSION_REQUESTS, " milliseconds.");
                    softwareVersion = null;
                    currentCommandRequestId = CommandSender.requestVersions();
                    requestCounter = 1;
                    state = AdapterState.REQUESTED_VERSIONS_HIGH;
                    handler.removeCallbacks(operateTask);
                    handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_VERSION_REQUESTS);
                    break;
                // Counted retries like REQUESTED_VERSIONS_LOW, but a good version goes straight to
                // the CarPC run request, with no speed change, and waits
                // MILLISECONDS_BETWEEN_VERSION_REQUESTS before checking.
                case REQUESTED_VERSIONS_HIGH: {
                    log.verbose("State was REQUESTED_VERSIONS_HIGH, checking software version.");
                    Integer receivedVersion;
                    synchronized (resultLock) {
                        receivedVersion = softwareVersion;
                    }
                    if (receivedVersion == null) {
                        if (requestCounter < MAX_REQUEST_COUTER) {
                            log.verbose("Versions were not received, requestCounter (", requestCounter,
                                    ") is less than ", MAX_REQUEST_COUTER, ", requesting versions again in ",
                                    MILLISECONDS_BETWEEN_VERSION_REQUESTS, " milliseconds.");
                            currentCommandRequestId = CommandSender.requestVersions();
                            requestCounter++;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_VERSION_REQUESTS);
                        } else {
                            log.error("Versions were not received & MAX_REQUEST_COUTER reached - stopping service.");
                            sendServiceStopEvent();
                        }
                    } else {
                        log.verbose("Versions were received, checking software version.");
                        if (checkSoftwareVersion(receivedVersion)) {
                            log.verbose("Software version is correct, requesting CarPC run and checking result in ",
                                    MILLISECONDS_BETWEEN_VERSION_REQUESTS, " milliseconds.");
                            commandResult = null;
                            currentCommandRequestId = CommandSender.requestCarPCRun();
                            requestCounter = 1;
                            state = AdapterState.REQUESTED_CARPC_RUN;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_VERSION_REQUESTS);
                        } else {
                            log.warn(String.format("Stopping service because current adapter software version (%d) is less than minimum required one: %d.",
                                    receivedVersion, MIN_SOFTWARE_VERSION));
                            sendServiceStopEvent();
                        }
                    }
                    break;
                }
                // Retries setup without postConnect; a further failure with the screen on keeps
                // this state and waits another five seconds.
                case RECONNECT_ON_DETACH:
                    reconnectDevice(false);
                    break;
                // The first tick finds commandResult null and the counter at 0, so it sends the
                // first reset request. Later ticks retry every 100 ms until 20 requests have gone
                // unanswered, then stop the service.
                case REQUESTED_ADAPTER_RESET: {
                    log.verbose("State was REQUESTED_ADAPTER_RESET, checking command result.");
                    Byte result;
                    synchronized (resultLock) {
                        result = commandResult;
                    }
                    if (result == null) {
                        if (requestCounter < MAX_REQUEST_COUTER) {
                            log.verbose("Command result not received, requestCounter (", requestCounter,
                                    ") is less than ", MAX_REQUEST_COUTER, ", requesting Adapter reset again in ",
                                    MILLISECONDS_BETWEEN_SCREEN_ON_COMMAND_REQUESTS, " milliseconds.");
                            currentCommandRequestId = CommandSender.requestReset();
                            requestCounter++;
                            handler.removeCallbacks(operateTask);
                            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_SCREEN_ON_COMMAND_REQUESTS);
                        } else {
                            log.error("Command result was not received & MAX_REQUEST_COUTER reached - stopping service.");
                            sendServiceStopEvent();
                        }
                    } else {
                        log.verbose("Command result was received, checking it.");
                        if (result == RESULT_SUCCESS) {
                            log.verbose("Command result is SUCCESS, showing message to the user and scheduling device reconnect.");
                            sendShowToastEvent(R.string.adapter_rebooted_successfully);
                            // Success closes the old transport and runs device setup again
                            // without postConnect, and the full handshake follows from CONNECTED.
                            closeDevice();
                            reconnectDevice(false);
                        } else if (result == RESULT_ACCESS_DENIED) {
                            log.verbose("Command result is ACCESS_DENIED");
                            sendShowToastEvent(R.string.adapter_reset_request_failed);
                            log.error("Stopping service because ACCESS_DENIED has been received for adapter reboot request.");
                            sendServiceStopEvent();
                        } else {
                            log.error(String.format("Stopping service because unexpected command result has been received: %02X.",
                                    result));
                            sendServiceStopEvent();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (InterruptedException e) {
            log.error("InterruptedException in AdapterProtocol has occured while operation with device: ", e, " - stopping service");
            sendServiceStopEvent();
        }
        log.end();
    }

    /**
     * Dispatches control actions by their action string. DEVMANAGER_START runs the current state's
     * step in 10 ms, SCREEN_OFF only sets the flag and closes nothing, and DEVMANAGER_RECONNECT
     * works like a screen-on but in any state. DEVMANAGER_REBOOT_ADAPTER toggles pause on the test
     * transport instead of sending a reset request.
     */
    public void onEventRunningThread(ButtonEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        String action = event.getAction();
        if ("com.fentevik.intent.devmanager.DEVMANAGER_START".equals(action)) {
            log.verbose("Start event received");
            // Whatever step the current state has runs next: INITIALIZED at startup, or
            // SERIAL_CHECK_HIGH or SERIAL_CHECK_LOW after a serial was received.
            handler.removeCallbacks(operateTask);
            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_OPERATIONS);
        } else if ("com.fentevik.intent.devmanager.SCREEN_OFF".equals(action)) {
            log.verbose("Screen off event received");
            screenOff = true;
        } else if ("com.fentevik.intent.devmanager.SCREEN_ON".equals(action)) {
            log.verbose("Screen on event received");
            handleScreenOn();
        } else if ("com.fentevik.intent.devmanager.DEVMANAGER_SHUTDOWN".equals(action)) {
            log.verbose("Shutdown event received");
            shutdown();
        } else if ("com.fentevik.intent.devmanager.DEVMANAGER_RECONNECT".equals(action)) {
            log.verbose("Reconnect event received");
            if (!usbDeviceDetached) {
                log.verbose("Pausing QueueManager and closing device");
                QueueManager.getInstance().pause();
                closeDevice();
            }
            log.verbose("Reconnecting to the device");
            reconnectDevice(false);
        } else if ("com.fentevik.intent.devmanager.DEVMANAGER_ADAPTER_DETACHED".equals(action)) {
            log.verbose("Adapter detached event received");
            handleAdapterDetached();
        } else if ("com.fentevik.intent.devmanager.DEVMANAGER_REBOOT_ADAPTER".equals(action)) {
            log.verbose("Reboot adapter event received");
            // Checks the device field itself, not getDevice, so the test transport is recognised
            // in any state.
            if (device instanceof DumpTestDevice) {
                ((DumpTestDevice) device).togglePause();
            } else {
                rebootAdapter();
            }
        }
        log.end();
    }

    /**
     * Posts a NOTIFY_USER event that carries the given status as its int value.
     */
    private void sendNotifyUserEvent(int deviceStatus) {
        log.start("sendServiceNotifyUserEvent", "deviceStatus: ", deviceStatus);
        Event notifyUserEvent = new NotifyEvent("com.fentevik.intent.service.NOTIFY_USER");
        notifyUserEvent.setIntValue(deviceStatus);
        EventBus.getInstance().post(notifyUserEvent);
        log.end();
    }

    /**
     * Returns the transport only while the state's ordinal is CONNECTED or later. For example,
     * WORKING, SLEEPING and REQUESTED_ADAPTER_RESET return it, while STOPPED, PENDING_CONNECT,
     * DISCONNECTED, RECONNECT_ON_DETACH and CONNECT_ERROR return null.
     */
    public Transport getDevice() {
        synchronized (deviceLock) {
            return (state.ordinal() >= AdapterState.CONNECTED.ordinal()) ? device : null;
        }
    }

    /**
     * 110 or more passes; 109 shows the wrong-version toast and returns false. Stopping the
     * service is left to the caller.
     */
    private boolean checkSoftwareVersion(int softwareVersion) {
        log.start("checkSoftwareVersion", "softwareVersion: ", softwareVersion);
        if (softwareVersion < MIN_SOFTWARE_VERSION) {
            sendShowToastEvent(R.string.adapter_software_version_wrong);
            log.end("Returning false");
            return false;
        } else {
            log.end("Returning true");
            return true;
        }
    }

    /**
     * On success it clears the serial and either runs postConnect or only clears the detach flag
     * and starts the queue, then enters CONNECTED and schedules the handshake in 10 ms. A failed
     * first connect posts COULD_NOT_CONNECT_TO_DEVICE, and a failed reconnect posts a user
     * notification instead.
     */
    private void reconnectDevice(boolean initialConnect) {
        log.start("reconnectDevice", "initialConnect: ", initialConnect);
        log.verbose("Trying to set up device");
        if (setupDevice()) {
            log.verbose("Device set up successfully - resuming work");
            serialNumber = null;
            if (initialConnect) {
                postConnect();
            } else {
                usbDeviceDetached = false;
                log.verbose("Starting QueueManager");
                QueueManager.getInstance().start();
            }
            state = AdapterState.CONNECTED;
            handler.removeCallbacks(operateTask);
            handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_OPERATIONS);
        } else {
            log.debug("Could not setup device - setting notification");
            if (initialConnect) {
                EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.system.COULD_NOT_CONNECT_TO_DEVICE"));
            } else {
                sendNotifyUserEvent(1);
            }
            // With the screen off no retry is scheduled: the state stays DISCONNECTED until
            // handleScreenOn sees it and reconnects.
            if (screenOff) {
                log.debug("Screen is off - waiting for screen on");
                requestCounter = 1;
                state = AdapterState.DISCONNECTED;
            } else {
                // The delayed tick runs the current state's step again. A first connect stays in
                // PENDING_CONNECT; a reconnect retries through RECONNECT_ON_DETACH, since the
                // states it comes from (STOPPED after closeDevice, DISCONNECTED, the reset request)
                // have no step or one that would not reconnect.
                if (!initialConnect) {
                    state = AdapterState.RECONNECT_ON_DETACH;
                }
                log.verbose("Trying to set up device again in ", MILLISECONDS_BETWEEN_CONNECTION_ATTEMPTS, " milliseconds.");
                handler.removeCallbacks(operateTask);
                handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_CONNECTION_ATTEMPTS);
            }
        }
        log.end();
    }

    /**
     * Stores replies for operate to read on its next tick. A COMMAND_RESULT event is taken only
     * while a request id is pending and the event's id matches it, and any event with that action
     * must be a CommandResultEvent because the cast is unchecked.
     */
    public void onEventRunningThread(MessageEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        String action = event.getAction();
        if ("com.fentevik.intent.system.SERIAL_NUMBER".equals(action)) {
            log.verbose("Device serial number event received");
            synchronized (resultLock) {
                serialNumber = event.getStringValue();
            }
        } else if ("com.fentevik.intent.system.DEVICE_SW_VERSION".equals(action)) {
            log.verbose("Device software version event received");
            synchronized (resultLock) {
                softwareVersion = event.getIntValue();
            }
        } else if ("com.fentevik.intent.system.COMMAND_RESULT".equals(action)) {
            log.verbose("Device command result event received");
            if (currentCommandRequestId != null) {
                synchronized (resultLock) {
                    CommandResultEvent commandResultEvent = (CommandResultEvent) event;
                    if (currentCommandRequestId == commandResultEvent.getRequestId()) {
                        log.debug("Event requestId has matched currentCommandRequestId - setting result");
                        commandResult = commandResultEvent.getByteValue();
                    } else {
                        log.warn(String.format("Event requestId (%02X) has not matched currentCommandRequestId (%02X) - ignoring this event",
                                commandResultEvent.getRequestId(), currentCommandRequestId));
                    }
                }
            } else {
                log.debug("currentCommandRequestId is null - ignoring this event");
            }
        } else if ("com.fentevik.intent.system.SLEEPING_STATE".equals(action)) {
            log.verbose("Device sleeping state event received");
            if (event.getBooleanValue()) {
                if (!AdapterState.SLEEPING.equals(state)) {
                    log.verbose("Device went to sleep now - pausing QueueManager");
                    QueueManager.getInstance().pause();
                    state = AdapterState.SLEEPING;
                } else {
                    log.verbose("Device is already asleep - ignoring this event");
                }
            } else {
                if (AdapterState.SLEEPING.equals(state)) {
                    log.verbose("Device woke up now - resuming work");
                    serialNumber = null;
                    state = AdapterState.CONNECTED;
                    handler.removeCallbacks(operateTask);
                    handler.postDelayed(operateTask, MILLISECONDS_BETWEEN_OPERATIONS);
                } else {
                    log.verbose("Device is already awake - ignoring this event");
                }
            }
        }
        log.end();
    }

    /**
     * Posts a SHOW_TOAST event that carries the string resource id as its int value.
     */
    private void sendShowToastEvent(int messageResourceId) {
        log.start("sendServiceShowToastEvent");
        Event showToastEvent = new NotifyEvent("com.fentevik.intent.service.SHOW_TOAST");
        showToastEvent.setIntValue(messageResourceId);
        EventBus.getInstance().post(showToastEvent);
        log.end();
    }
}
