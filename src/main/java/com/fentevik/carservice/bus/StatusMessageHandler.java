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
     * 6 feed the last two. For example, 0x81 in byte 0 sets rl and ls.
     */
    public static void LS_340(byte[] data) {
        log.start("LS_340");
        if (data.length < 2) {
            log.log(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }
        boolean rl = (data[0] & (1 << 7)) != 0;
        boolean rs = (data[0] & (1 << 6)) != 0;
        boolean rb = (data[0] & (1 << 5)) != 0;
        boolean rf = (data[0] & (1 << 4)) != 0;
        boolean tp = (data[0] & (1 << 3)) != 0;
        boolean h = (data[0] & (1 << 2)) != 0;
        boolean gm = (data[0] & (1 << 1)) != 0;
        boolean ls = (data[0] & (1)) != 0;
        boolean hl = (data[1] & (1 << 7)) != 0;
        boolean gml = (data[1] & (1 << 6)) != 0;
        VehicleStateManager.getInstance().setFrontLampsStates(rl, rs, rb, rf, tp, h, gm, ls, hl, gml);
        log.end();
    }

    public static void LS_350(byte[] data) {
        log.start("LS_350");
        if (data.length < 2) {
            log.log(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }
        // Bytes beyond index 1 are ignored.
        VehicleStateManager.getInstance().setFluidLevels(data[0], data[1]);
        log.end();
    }

    /**
     * Byte 0 bits 7 down to 0 feed the first eight flags in argument order. Only bits 7 and 0 of
     * byte 1 are used. Byte 2 bit 7 is ab and bit 6 the brake pedal.
     */
    public static void LS_360(byte[] data) {
        log.start("LS_360");
        if (data.length < 3) {
            log.log(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }
        boolean r = (data[0] & (1 << 7)) != 0;
        boolean rl = (data[0] & (1 << 6)) != 0;
        boolean rr = (data[0] & (1 << 5)) != 0;
        boolean rb = (data[0] & (1 << 4)) != 0;
        boolean mn = (data[0] & (1 << 3)) != 0;
        boolean up = (data[0] & (1 << 2)) != 0;
        boolean be = (data[0] & (1 << 1)) != 0;
        boolean gn = (data[0] & (1)) != 0;
        boolean cs = (data[1] & (1 << 7)) != 0;
        boolean nbl = (data[1] & (1)) != 0;
        boolean ab = (data[2] & (1 << 7)) != 0;
        VehicleStateManager.getInstance().setRearLampsStates(r, rl, rr, rb, mn, up, be, gn, cs, nbl, ab);
        CarStateManager.getInstance().setBrakePedalState((data[2] & (1 << 6)) != 0);
        log.end();
    }
}
