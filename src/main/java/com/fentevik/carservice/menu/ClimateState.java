/*
 * Holds the current climate texts, the outside temperature and the ignition key position as one
 * shared instance. Each text setter stores its value, broadcasts it as an intent under the "text"
 * extra and posts a non-sticky event. The outside temperature is sent only when it changes. An
 * ignition key event below 3 blanks all four texts through their setters. reset() restores the
 * start values without sending anything.
 */
package com.fentevik.carservice.menu;

import com.fentevik.carservice.event.DeviceEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.util.PanelType;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Holds the climate texts and the outside temperature and broadcasts their changes.
 *
 */
public final class ClimateState extends EventDispatcher {

    private final static Logger log = new Logger(ClimateState.class);

    // Singleton pattern:
    private static volatile ClimateState instance = null;
    private static final Object lock = new Object();

    /**
     * The texts start empty, so the getters return "" until a setter runs.
     */
    private String climateTempText = "";
    private String climateDirText = "";
    private String climateAcText = "";
    private String climateFlowText = "";

    /**
     * Starts at 0, so a first setOutsideTemp(0f) counts as unchanged and sends nothing.
     */
    private float outsideTemp;

    /**
     * Set to -1 until an ignition key event arrives, and set back to -1 by reset().
     */
    private int ignitionKeyPosition = -1;

    private ClimateState() {
        // Private constructor is required to prevent instantiation of objects
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected DeviceEvent newEvent(String action) {
        // Events are DeviceEvent unless the base class is switched to simple events.
        return new DeviceEvent(action);
    }

    public static ClimateState getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) { // Double-check
                    instance = new ClimateState();
                }
            }
        }
        return instance;
    }

    /**
     * No equality check here, so setting the same text again sends the intent and event again.
     */
    public void setClimateAcText(String newClimateAcText) {
        log.start("setClimateACText", "newClimateACText: ", newClimateAcText);
        climateAcText = newClimateAcText;
        sendStringIntent("com.fentevik.intent.canmessage.CLIMATE_AC", newClimateAcText, false, true);
        log.end();
    }

    public void setClimateDirText(String newClimateDirText) {
        log.start("setClimateDirText", "newClimateDirText: ", newClimateDirText);
        climateDirText = newClimateDirText;
        sendStringIntent("com.fentevik.intent.canmessage.CLIMATE_DIR", newClimateDirText, false, true);
        log.end();
    }

    public String getClimateDirText() {
        return climateDirText;
    }

    public void setClimateTempText(String newClimateTempText) {
        log.start("setClimateTempText", "newClimateTempText: ", newClimateTempText);
        climateTempText = newClimateTempText;
        sendStringIntent("com.fentevik.intent.canmessage.CLIMATE_TEMP", newClimateTempText, false, true);
        log.end();
    }

    public String getClimateTempText() {
        return climateTempText;
    }

    public float getOutsideTemp() {
        return outsideTemp;
    }

    /**
     * Unlike the setters, reset() clears the fields without broadcasting, so listeners keep their
     * last values.
     */
    public void reset() {
        log.start("reset");
        climateTempText = "";
        climateDirText = "";
        climateAcText = "";
        climateFlowText = "";
        outsideTemp = 0f;
        ignitionKeyPosition = -1;
        log.end();
    }

    public void onEventRunningThread(SensorEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        if ("com.fentevik.intent.canmessage.IGNITION_KEY_POSITION".equals(event.getAction())) {
            log.verbose("ignition key position event received");
            ignitionKeyPosition = event.getIntValue();

            // Position 2, or -1, makes four setter calls, each broadcasting an empty string;
            // positions 3 and up leave the texts alone.
            if (ignitionKeyPosition < 3) {
                setClimateTempText("");
                setClimateDirText("");
                setClimateAcText("");
                setClimateFlowText("");
            }
        }
        log.end();
    }

    public void setOutsideTemp(float newOutsideTemp) {
        log.start("setOutsideTemp", "newOutsideTemp: ", newOutsideTemp);

        // Exact float comparison: 21.5 followed by 21.5 sends once, while 21.5 followed by 21.6
        // sends again.
        if (outsideTemp == newOutsideTemp) {
            log.end("outsideTemp = newOutsideTemp - returning");
            return;
        }

        outsideTemp = newOutsideTemp;
        log.verbose("outsideTemp is now: ", outsideTemp);
        // The float is widened to double for both the intent extra and the event.
        sendDoubleIntent("com.fentevik.intent.canmessage.STREET_TEMP", outsideTemp, false, true);

        log.end();
    }

    public void setClimateFlowText(String newClimateFlowText) {
        log.start("setClimateFlowText", "newClimateFlowText: ", newClimateFlowText);
        climateFlowText = newClimateFlowText;
        sendStringIntent("com.fentevik.intent.canmessage.CLIMATE_FLOW", newClimateFlowText, false,
                true);
        log.end();
    }

    public void showClimatePopUp(String text, PanelType panelType) {
        log.start("climatePopUp", "text: ", text,  ", type: ", panelType);
        // The popup goes out only as a non-sticky bus event; no intent is broadcast for it.
        firePopupDialogEvent(text, panelType);
        log.end();
    }

    public String getClimateAcText() {
        return climateAcText;
    }

    public String getClimateFlowText() {
        return climateFlowText;
    }
}
