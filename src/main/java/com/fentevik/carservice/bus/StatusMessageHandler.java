/*
 * Decodes lamp, fluid and brake frames into boolean flags or raw bytes and passes them to the
 * VehicleStateManager and CarStateManager singletons. Each handler checks the minimum length for
 * the bytes it reads, and otherwise returns after a warning.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.menu.VehicleStateManager;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

@SuppressWarnings("unused")
public class StatusMessageHandler {

    private static final Logger log = new Logger(StatusMessageHandler.class);

    /**
     * Byte 0 bits 7 down to 0 feed the first eight flags in argument order, and byte 1 bits 7 and
     * 6 feed the last two. For example, 0x81 in byte 0 sets turnLeft and lowBeamRight.
     */
    public static void LS_340(byte[] data) {
        log.start("LS_340");
        if (data.length < 2) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }
        boolean turnLeft = (data[0] & (1 << 7)) != 0;
        boolean turnRight = (data[0] & (1 << 6)) != 0;
        boolean fogLeft = (data[0] & (1 << 5)) != 0;
        boolean fogRight = (data[0] & (1 << 4)) != 0;
        boolean highBeamLeft = (data[0] & (1 << 3)) != 0;
        boolean highBeamRight = (data[0] & (1 << 2)) != 0;
        boolean lowBeamLeft = (data[0] & (1 << 1)) != 0;
        boolean lowBeamRight = (data[0] & (1)) != 0;
        boolean parkingLightLeft = (data[1] & (1 << 7)) != 0;
        boolean parkingLightRight = (data[1] & (1 << 6)) != 0;
        // The setter takes ten positional booleans, so the argument order must match the decoding
        // above or lamps end up mislabelled.
        VehicleStateManager.getInstance().setFrontLampsStates(turnLeft, turnRight, fogLeft, fogRight, highBeamLeft, highBeamRight, lowBeamLeft, lowBeamRight, parkingLightLeft, parkingLightRight);
        log.end();
    }

    public static void LS_350(byte[] data) {
        log.start("LS_350");
        if (data.length < 2) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }
        // Bytes 0 and 1 go to the manager raw and signed, with no decoding here.
        VehicleStateManager.getInstance().setFluidLevels(data[0], data[1]);
        log.end();
    }

    /**
     * Byte 0 bits 7 down to 0 feed the first eight flags in argument order. Only bits 7 and 0 of
     * byte 1 are used. Byte 2 bit 7 is fogRight and bit 6 the brake pedal.
     */
    public static void LS_360(byte[] data) {
        log.start("LS_360");
        if (data.length < 3) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }
        boolean brakeLeft = (data[0] & (1 << 7)) != 0;
        boolean brakeRight = (data[0] & (1 << 6)) != 0;
        boolean turnLeft = (data[0] & (1 << 5)) != 0;
        boolean turnRight = (data[0] & (1 << 4)) != 0;
        boolean reverseLightLeft = (data[0] & (1 << 3)) != 0;
        boolean reverseLightRight = (data[0] & (1 << 2)) != 0;
        boolean parkingLightLeft = (data[0] & (1 << 1)) != 0;
        boolean parkingLightRight = (data[0] & (1)) != 0;
        boolean brakeCenter = (data[1] & (1 << 7)) != 0;
        // Example: 0x81 in byte 1 sets brakeCenter and fogLeft.
        boolean fogLeft = (data[1] & (1)) != 0;
        boolean fogRight = (data[2] & (1 << 7)) != 0;
        VehicleStateManager.getInstance().setRearLampsStates(brakeLeft, brakeRight, turnLeft, turnRight, reverseLightLeft, reverseLightRight, parkingLightLeft, parkingLightRight, brakeCenter, fogLeft, fogRight);
        // The brake pedal goes to CarStateManager, not VehicleStateManager. Example: 0xC0 in byte
        // 2 sets both fogRight and the pedal flag, and 0x40 sets only the pedal.
        CarStateManager.getInstance().setBrakePedalState((data[2] & (1 << 6)) != 0);
        log.end();
    }
}
