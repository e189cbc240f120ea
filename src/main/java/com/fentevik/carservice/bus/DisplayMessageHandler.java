/*
 * Decodes the seven-byte display frame and hands bytes 1 to 6 to the VehicleStateManager
 * singleton. Shorter arrays are logged and dropped.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.VehicleStateManager;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

@SuppressWarnings("unused")
public class DisplayMessageHandler {

    private static final Logger log = new Logger(DisplayMessageHandler.class);

    public static void MS_2B0(byte[] data) {
        log.start("MS_2B0");
        if (data.length < 7) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 7 - returning");
            return;
        }
        log.verbose(String.format("New MS_2B0 content: %02X %02X %02X %02X %02X %02X %02X", data[0], data[1], data[2], data[3], data[4], data[5], data[6]));
        // Only content id 0x46 in byte 0 updates state. Any other id is logged as a warning with
        // the full frame and ignored.
        if (data[0] == 0x46) {
            VehicleStateManager.getInstance().setDisplayState(data[1], data[2], data[3], data[4], data[5], data[6]);
            log.end();
        } else {
            log.end(LogLevel.WARN, String.format("Unrecognized MS_2B0 content ID: %02X %02X %02X %02X %02X %02X %02X", data[0], data[1], data[2], data[3], data[4], data[5], data[6]));
        }
    }
}
