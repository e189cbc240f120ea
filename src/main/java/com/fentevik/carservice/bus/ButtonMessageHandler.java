/*
 * Decodes short button and control frames, one static handler per message identifier, and passes
 * the results to the CarStateManager singleton. Each handler first checks that the array is long
 * enough for the bytes it reads, and otherwise logs a warning and returns early. Every path closes
 * the log.start scope with log.end, and the handlers keep no state of their own.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

@SuppressWarnings("unused")
public class ButtonMessageHandler {

    private static final Logger log = new Logger(ButtonMessageHandler.class);

    public static void MS_201(byte[] data) {
        log.start("MS_201");
        if (data.length < 3) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }
        // Byte 0 is the action and byte 1 the button id. A press is byte 0 equal to 1, or byte 0
        // equal to 8 together with id 106 only. Byte 2 is passed on unchanged as the length
        // argument.
        boolean pressed = (data[0] == 1) || (data[0] == 8 && data[1] == 106);
        log.verbose("id: ", data[1], ", pressed: ", pressed, "length: ", data[2]);
        CarStateManager.getInstance().setCarButtons(data[1], pressed, data[2]);
        log.end();
    }

    public static void MS_206(byte[] data) {
        log.start("MS_206");
        if (data.length < 3) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }
        // Same layout as MS_201, but value 0x08 counts as pressed only for ids 0x83 and 0x93. The
        // casts are needed because data[1] is a signed byte, so 0x83 reads as -125.
        boolean pressed = (data[0] == 1) || (data[0] == 0x08 && data[1] == (byte) 0x83) || (data[0] == 0x08 && data[1] == (byte) 0x93);
        log.verbose("id: ", data[1], ", pressed: ", pressed, "length: ", data[2]);
        CarStateManager.getInstance().setCarButtons(data[1], pressed, data[2]);
        log.end();
    }

    public static void MS_208(byte[] data) {
        log.start("MS_208");
        if (data.length < 3) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }
        // Id 0x17 is tested first and matches whatever byte 0 holds. Rotation needs both byte 0
        // equal to 0x08 and id 0x16.
        if (data[1] == 0x17) {
            CarStateManager.getInstance().setClimateWheelPress(data[0]);
        } else if (data[0] == (byte) 0x08 && data[1] == (byte) 0x16) {
            CarStateManager.getInstance().setClimateWheelRotation(data[2]);
        } else { //unknown message
            log.warn(String.format("Unrecognized MS_208 message: %02X %02X %02X", data[0], data[1], data[2]));
        }
        log.end();
    }

    public static void MS_450(byte[] data) {
        log.start("MS_450");
        if (data.length < 4) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 4 - returning");
            return;
        }
        CarStateManager.getInstance().setLedsBrightness(data[3]);
        log.end();
    }

    public static void MS_4E8(byte[] data) {
        log.start("MS_4E8");
        if (data.length < 7) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 7 - returning");
            return;
        }
        // Tests bit 2 of byte 6: 0x04 gives true, 0x03 gives false.
        CarStateManager.getInstance().setReverseGearState((data[6] & (1 << 2)) != 0);
        log.end();
    }
}
