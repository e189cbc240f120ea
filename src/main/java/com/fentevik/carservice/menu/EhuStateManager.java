/*
 * Keeps the last known EHU head-unit state (main, add, sub and menu texts plus icon flags) in one
 * shared instance and republishes each change. Text setters drop input while ehuPresent, set from
 * the ehu_type preference, is false, and skip a main or add text equal to the stored one. The
 * first main or add text after reset or ehuOff shows a popup and calls
 * CommandSender.requestEHUState. Texts entering or leaving aux toggle auxState and may pause the
 * audio player. Accepted icon changes rebroadcast the whole icon set through sendIconsIntent, and
 * ehuOff clears texts and icons through the same setters.
 */
package com.fentevik.carservice.menu;

import android.content.Intent;

import com.fentevik.carservice.CANService;
import com.fentevik.carservice.audio.AudioPlayerFactory;
import com.fentevik.carservice.bus.StringTranslator;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.event.ErrorEvent;
import com.fentevik.carservice.event.PreferenceEvent;
import com.fentevik.carservice.util.PanelType;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

public final class EhuStateManager extends EventDispatcher<ErrorEvent> {

    private static final Logger log = new Logger(EhuStateManager.class);

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance that
     * another thread published.
     */
    private static volatile EhuStateManager instance = null;
    private static final Object lock = new Object();

    /**
     * Mirrors whether the ehu_type preference is anything but none. While false, the text setters
     * and ehuOff return at once, but the icon setters still run. It is reported as bit 0 of
     * getIconsBits.
     */
    private boolean ehuPresent = false;

    private String mainText = "";
    private String addText = "";
    private String subText = "";
    private String menuText = "";

    /**
     * Both of its setters keep it within 0..3 because getIconsBits shifts it into bits 5 and 6,
     * and a larger value would overlap the reg bit 7.
     */
    private int tpIcon; // 0, 1, 2 or 3
    private boolean asIcon;
    private boolean rdsIcon;
    private boolean regIcon; // Region
    private boolean cdInIcon;
    private boolean mp3Icon;
    private boolean rdmIcon; // Random
    private boolean auxState; // A custom flag to tell if we are in Aux state
    /**
     * Set by the first main or add text handled without ignoreEhuOn, which then triggers one state
     * request. Only reset and ehuOff clear it, so the request happens once per EHU session.
     */
    private boolean ehuRequested;

    // private constructor suppresses default public constructor
    private EhuStateManager() {
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static EhuStateManager getInstance() {
        // Double-checked locking: the outer check avoids the lock once the instance exists, and
        // the inner one stops two racing threads from each creating one.
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    instance = new EhuStateManager();
                }
            }
        }
        return instance;
    }

    private void sendIconsIntent() {
        log.start("sendIconsIntent");
        // The packed int event goes out even when service is null; only the broadcast below needs
        // the service.
        fireIntEvent("com.fentevik.intent.canmessage.EHU_ICONS_CHANGED", getIconsBits(), false);
        if (service != null) {
            final Intent intent = new Intent("com.fentevik.intent.canmessage.EHU_ICONS").putExtra("tpicon", tpIcon);
            // Receivers read these booleans by position. This order (rdm, as, rds, reg, cdIn, mp3)
            // differs from the bit order of getIconsBits and must not change on one side only.
            intent.putExtra("icons", new boolean[]{ rdmIcon, asIcon, rdsIcon, regIcon, cdInIcon, mp3Icon });
            service.sendBroadcast(intent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    public void setEhuMainText(final String newEhuMainText) {
        setEhuMainText(newEhuMainText, false);
    }

    public void setEhuMainText(final String newEhuMainText, final boolean ignoreEhuOn) {
        log.start("setEHUMainText", "newEHUMainText: ", newEhuMainText, ", ignoreEHUOn: " + ignoreEhuOn);
        if (!ehuPresent) {
            log.end("ehuPresent = false - returning");
            return;
        }
        // Repeating the current text sends nothing and also skips the aux and request handling
        // below.
        if (mainText.equals(newEhuMainText)) {
            log.end("ehuMainText = newEHUMainText - returning");
            return;
        }
        // ehuOff passes true here when it blanks the text, so clearing can neither pause music nor
        // trigger a new state request.
        if (!ignoreEhuOn) {
            // Fires when the text is not aux and either no request has been made yet or the stored
            // state is aux. Example: auxState true and text FM pauses music. With auxState false,
            // ehuRequested true and text FM, nothing happens here. The very first non-aux text
            // after a reset also pauses.
            if ((!ehuRequested || auxState) && !"aux".equalsIgnoreCase(newEhuMainText)) { // AUX -> something else
                log.debug("Input changed from AUX to something other, pausing music...");
                auxState = false;
                pauseMusic();
            }
            if (!auxState && "aux".equalsIgnoreCase(newEhuMainText)) { // !"Aux" -> Aux
                log.debug("Input changed to AUX, setting auxState to true...");
                auxState = true;
            }
            // The first text is also shown as a popup through setEhuSubText. An
            // InterruptedException is only logged; ehuRequested is already true, so no new request
            // follows until reset or ehuOff.
            if (!ehuRequested) {
                setEhuSubText(newEhuMainText);
                ehuRequested = true;
                try {
                    CommandSender.requestEHUState();
                } catch (InterruptedException e) {
                    log.error("InterruptedException occured while trying to request EHU state: ", e);
                }
            }
        }
        // The raw text is stored; only the copy that is sent goes through StringTranslator.
        mainText = newEhuMainText;
        sendStringIntent("com.fentevik.intent.canmessage.EHU_TEXT_MAIN", StringTranslator.translate(newEhuMainText), false, true);
        log.end();
    }

    public String getEhuMainText() {
        return mainText;
    }

    public void setEhuAddText(final String newEhuAddText) {
        setEhuAddText(newEhuAddText, false);
    }

    /**
     * Same flow as setEhuMainText, but compared with and stored in addText and sent as
     * EHU_TEXT_ADD. auxState and ehuRequested are shared, so either text can trigger the first
     * state request.
     */
    public void setEhuAddText(final String newEhuAddText, final boolean ignoreEhuOn) {
        log.start("setEHUAddText", "newEHUAddText: ", newEhuAddText, ", ignoreEHUOn: " + ignoreEhuOn);
        if (!ehuPresent) {
            log.end("ehuPresent = false - returning");
            return;
        }
        if (addText.equals(newEhuAddText)) {
            log.end("ehuAddText = newEHUAddText - returning");
            return;
        }
        if (!ignoreEhuOn) {
            if ((!ehuRequested || auxState) && !"aux".equalsIgnoreCase(newEhuAddText)) { // AUX -> something else
                log.debug("Input changed from AUX to something other, pausing music...");
                auxState = false;
                pauseMusic();
            }
            if (!auxState && "aux".equalsIgnoreCase(newEhuAddText)) { // !"Aux" -> Aux
                log.debug("Input changed to AUX, setting auxState to true...");
                auxState = true;
            }
            if (!ehuRequested) {
                setEhuSubText(newEhuAddText);
                ehuRequested = true;
                try {
                    CommandSender.requestEHUState();
                } catch (InterruptedException e) {
                    log.error("InterruptedException occured while trying to request EHU state: ", e);
                }
            }
        }
        addText = newEhuAddText;
        sendStringIntent("com.fentevik.intent.canmessage.EHU_TEXT_ADD", StringTranslator.translate(newEhuAddText), false, true);
        log.end();
    }

    /**
     * Unlike main and add text, the sub text is never compared with the stored one, so each call
     * shows the popup again.
     */
    public void setEhuSubText(final String newEhuSubText) {
        log.start("setEHUSubText", "newEHUSubText: ", newEhuSubText);
        if (!ehuPresent) {
            log.end("ehuPresent = false - returning");
            return;
        }
        subText = newEhuSubText;
        firePopupDialogEvent(StringTranslator.translate(newEhuSubText), PanelType.EHU);
        log.end();
    }

    /**
     * Also not filtered for repeats: each call while the EHU is present sends the translated menu
     * text.
     */
    public void setEhuMenuText(final String newEhuMenuText) {
        log.start("setEHUMenuText", "newEHUMenuText: ", newEhuMenuText);
        if (!ehuPresent) {
            log.end("ehuPresent = false - returning");
            return;
        }
        menuText = newEhuMenuText;
        sendStringIntent("com.fentevik.intent.canmessage.EHU_TEXT_MENU", StringTranslator.translate(newEhuMenuText), false, true);
        log.end();
    }

    /**
     * Packs the flags into one int: bit 0 ehuPresent, 1 rds, 3 as, 5-6 tpIcon, 7 reg, 9 cdIn, 11
     * mp3, 13 rdm. Example: EHU present, tpIcon 2 and mp3 on give 1 + 64 + 2048 = 2113.
     */
    public int getIconsBits() {
        int icons = 0;
        icons |= ehuPresent ? 1 : 0;
        icons |= rdsIcon ? 2 : 0;
        icons |= asIcon ? 8 : 0;
        icons |= tpIcon << 5;
        icons |= regIcon ? 128 : 0;
        icons |= cdInIcon ? 512 : 0;
        icons |= mp3Icon ? 2048 : 0;
        icons |= rdmIcon ? 8192 : 0;
        return icons;
    }

    public int getTpIcon() {
        return tpIcon;
    }

    public boolean isAuxState() {
        return auxState;
    }

    public boolean isAsIcon() {
        return asIcon;
    }

    public boolean isCdInIcon() {
        return cdInIcon;
    }

    public boolean isMp3Icon() {
        return mp3Icon;
    }

    public boolean getRdmIcon() {
        return rdmIcon;
    }

    public boolean isRdsIcon() {
        return rdsIcon;
    }

    public void onEventRunningThread(final PreferenceEvent event) {
        log.start("onEventRunningThread", "event: ", event);
        if ("ehu_type".equals(event.getAction())) {
            // A missing preference falls back to none, so the EHU then counts as absent.
            ehuPresent = !"none".equals(event.getStringPreference("none"));
            if (!ehuPresent) {
                // Blank strings are sent directly because the text setters would now return early.
                // mainText and addText keep their old values.
                sendStringIntent("com.fentevik.intent.canmessage.EHU_TEXT_MAIN", "", false, true);
                sendStringIntent("com.fentevik.intent.canmessage.EHU_TEXT_ADD", "", false, true);
            }
        }
        log.end();
    }

    public boolean isRegIcon() {
        return regIcon;
    }

    public void pauseMusic() {
        log.start("pauseMusic");
        // Both settings default to true, so the player is paused unless either one is turned off.
        if (preferences.getBoolean("control_audio_player", true) && preferences.getBoolean("auto_pause_audio_player", true)) {
            log.debug("Auto-pause player is enabled in Settings - pausing it...");
            AudioPlayerFactory.getInstance(service).pause();
            showToast("Player auto-paused");
        }
        log.end();
    }

    /**
     * Clears every field without sending anything. With ehuRequested false, the next accepted text
     * requests state again. ehuPresent stays false until setService or an ehu_type preference
     * event sets it.
     */
    public void reset() {
        log.start("reset");
        ehuPresent = false;
        mainText = "";
        addText = "";
        subText = "";
        menuText = "";
        tpIcon = 0;
        rdmIcon = false;
        asIcon = false;
        rdsIcon = false;
        regIcon = false;
        cdInIcon = false;
        mp3Icon = false;
        auxState = false;
        ehuRequested = false;
        log.end();
    }

    @Override
    public void setService(final CANService canService) {
        super.setService(canService);
        // Same rule as the ehu_type preference event: any value but none marks the EHU present.
        ehuPresent = !"none".equals(preferences.getString("ehu_type", "none"));
    }

    @Override
    protected ErrorEvent newEvent(final String action) {
        return new ErrorEvent(action);
    }

    public void setIconsRdmState(final boolean newIconsRDMState) {
        log.start("setIconsRDMState", "newIconsRDMState: ", newIconsRDMState);
        rdmIcon = newIconsRDMState;
        sendIconsIntent();
        log.end();
    }

    public void setIconsAsState(final boolean newIconsASState) {
        log.start("setIconsASState", "newIconsASState: ", newIconsASState);
        asIcon = newIconsASState;
        sendIconsIntent();
        log.end();
    }

    public void setIconsRegState(final boolean newIconsREGState) {
        log.start("setIconsREGState", "newIconsREGState: ", newIconsREGState);
        regIcon = newIconsREGState;
        sendIconsIntent();
        log.end();
    }

    public void setIconsCdInState(final boolean newIconsCDinState) {
        log.start("setIconsCDinState", "newIconsCDinState: ", newIconsCDinState);
        cdInIcon = newIconsCDinState;
        sendIconsIntent();
        log.end();
    }

    public void setIconsRdsState(final boolean newIconsRDSState) {
        log.start("setIconsRDSState", "newIconsRDSState: ", newIconsRDSState);
        rdsIcon = newIconsRDSState;
        sendIconsIntent();
        log.end();
    }

    public void setIconsMp3State(final boolean newIconsMP3State) {
        log.start("setIconsMP3State", "newIconsMP3State: ", newIconsMP3State);
        mp3Icon = newIconsMP3State;
        sendIconsIntent();
        log.end();
    }

    public void setIconsTpState(final int newIconsTPState) {
        log.start("setIconsTPState", "newIconsTPState: ", newIconsTPState);
        // An out-of-range value keeps the old tpIcon and sends no icon update.
        if (newIconsTPState < 0 || newIconsTPState > 3) {
            log.end(LogLevel.WARN, "TP Icon State must be only 0, 1, 2 or 3");
        } else {
            tpIcon = newIconsTPState;
            sendIconsIntent();
            log.end();
        }
    }

    public void setIconsState(final byte newTPIconState, final byte newRdmIconState, final byte newMP3IconState, final byte newCdInIconState,
                              final byte newAsIconState, final byte newRdsIconState, final byte newRegIconState, final byte newAuxState) {
        log.start(LogLevel.DEBUG, "setIconsState", "tpIcon: ", newTPIconState, ", rdmIcon: ", newRdmIconState, ", mp3Icon: ", newMP3IconState,
                ", cdInIcon: ", newCdInIconState, ", asIcon: ", newAsIconState, ", rdsIcon: ", newRdsIconState, ", regIcon: ", newRegIconState,
                ", auxState: ", newAuxState);
        // Bytes are signed, so a raw 0xFF arrives as -1 and fails these checks. Each invalid byte
        // only logs a warning and leaves its own field unchanged, while the valid ones still
        // apply.
        if (newTPIconState >= 0 && newTPIconState <= 3) {
            tpIcon = newTPIconState;
        } else {
            log.warn("TP Icon State must be only 0, 1, 2 or 3, state is: ", newTPIconState);
        }
        if (newRdmIconState != 0 && newRdmIconState != 1) {
            log.warn("RDM Icon State must be only 0 or 1, state is: ", newRdmIconState);
        } else {
            rdmIcon = newRdmIconState == 1;
        }
        if (newMP3IconState != 0 && newMP3IconState != 1) {
            log.warn("MP3 Icon State must be only 0 or 1, state is: ", newMP3IconState);
        } else {
            mp3Icon = newMP3IconState == 1;
        }
        if (newCdInIconState != 0 && newCdInIconState != 1) {
            log.warn("CDin Icon State must be only 0 or 1, state is: ", newCdInIconState);
        } else {
            cdInIcon = newCdInIconState == 1;
        }
        if (newAsIconState != 0 && newAsIconState != 1) {
            log.warn("AS Icon State must be only 0 or 1, state is: ", newAsIconState);
        } else {
            asIcon = newAsIconState == 1;
        }
        if (newRdsIconState != 0 && newRdsIconState != 1) {
            log.warn("RDS Icon State must be only 0 or 1, state is: ", newRdsIconState);
        } else {
            rdsIcon = newRdsIconState == 1;
        }
        if (newRegIconState != 0 && newRegIconState != 1) {
            log.warn("REG Icon State must be only 0 or 1, state is: ", newRegIconState);
        } else {
            regIcon = newRegIconState == 1;
        }
        // Icons are broadcast before auxState is updated. auxState is not part of the icon bits or
        // array, so its value does not affect the broadcast.
        sendIconsIntent();
        if (newAuxState != 0 && newAuxState != 1) {
            log.warn("AUX State must be only 0 or 1, state is: ", newAuxState);
        } else {
            auxState = newAuxState == 1;
        }
        log.end(LogLevel.DEBUG);
    }

    public boolean isEhuRequested() {
        return ehuRequested;
    }

    /**
     * Clears the EHU texts and icons if the EHU state was requested before.
     */
    public void ehuOff() {
        log.start("ehuOff");
        if (!ehuPresent) {
            log.end("ehuPresent = false - returning");
            return;
        }
        // Main and add texts are blanked with ignoreEhuOn true, so no pause or new request
        // follows. All icons and auxState are then zeroed, and dropping ehuRequested makes the
        // next text request state anew.
        if (ehuRequested) {
            setEhuMainText("", true);
            setEhuAddText("", true);
            setEhuSubText(StringTranslator.translate("SPEC_MUSIC_OFF"));
            setIconsState((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            ehuRequested = false;
        }
        log.end();
    }
}
