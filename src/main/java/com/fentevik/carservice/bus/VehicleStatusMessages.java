package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.menu.VehicleStateManager;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

public class VehicleStatusMessages {

    private static final Logger log = new Logger(VehicleStatusMessages.class);

    /**
     * Called when message 0x115 received.
     * Gearbox state parsing.
     *
     * @param data Bytes to parse
     */
    public static void LS_115(byte[] data) {
        log.start("LS_115");

        if (data.length < 1) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 1 - returning");
            return;
        } else {
            switch (LiveSensorParser.getCarModel()) {
                case CORSA_D:
                    // This model's message is read up to its third byte.
                    if (data.length < 3) {
                        log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
                        return;
                    }
                    log.debug(String.format("New LS_115 content: %02X %02X %02X", data[0], data[1], data[2]));
                    CarStateManager.getInstance().setGearPedalState((data[1] & 0x02) != 0);
                    CarStateManager.getInstance().setBrakePedalState((data[0] & 0x08) != 0);
                    break;
                case ASTRA_H:
                case VECTRA_C:
                    CarStateManager.getInstance().setGearPedalState((data[0] & 0x02) != 0);
                    break;
            }
        }

        log.end();
    }

    /**
     * Called when message 0x160 received.
     * Keyfob state parsing.
     *
     * @param data Bytes to parse
     */
    public static void LS_160(byte[] data) {
        log.start("LS_160");

        if (data.length < 4) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 4 - returning");
            return;
        }

        VehicleStateManager.getInstance().setKeyBatteryState((data[0] & 0x08) != 0);

        byte commandByte = data[1];
        CarStateManager.getInstance().setKeyfobButtonsAction(commandByte);

        log.end();
    }

    /**
     * Called when message 0x170 received.
     * Ignition postition parsing.
     *
     * @param data Bytes to parse
     */
    public static void LS_170(byte[] data) {
        log.start("LS_170");

        if (data.length < 1) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 1 - returning");
            return;
        }

        byte positionByte = data[0];
        CarStateManager.getInstance().setIgnitionPosition(positionByte);

        log.end();

    }

    /**
     * Called when message 0x175 received.
     * Parsing current CIM module state.
     *
     * @param data Bytes to parse
     */
    public static void LS_175(byte[] data) {
        log.start("LS_175");

        if (data.length < 8) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 8 - returning");
            return;
        }

        CarStateManager.getInstance().setCimModuleState(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]);

        log.end();
    }

    /**
     * Called when message 0x220 received.
     * Parking brake state parsing.
     *
     * @param data Bytes to parse
     */
    public static void LS_220(byte[] data) {
        log.start("LS_220");

        if (data.length < 1) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 1 - returning");
            return;
        }

        CarStateManager.getInstance().setParkingBrakeState((data[0] & 0x10) != 0);

        log.end();
    }

    /**
     * Called when message 0x230 received.
     * Doors state parsing.
     *
     * @param data Bytes to parse
     */
    public static void LS_230(byte[] data) {
        log.start("LS_230");

        if (data.length < 3) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }

        boolean centralLockStateFlag = data[0] != 0;
        boolean frontLeftDoorOpenFlag = (data[2] & 0x40) != 0;
        boolean frontRightDoorOpenFlag = (data[2] & 0x10) != 0;
        boolean rearLeftDoorOpenFlag = (data[1] & 0x40) != 0;
        boolean rearRightDoorOpenFlag = (data[1] & 0x10) != 0;
        boolean rearDoorOpenFlag = (data[2] & 0x04) != 0;

        log.verbose("Doors state flags - centralLockStateFlag: ", centralLockStateFlag,
                ", frontLeftDoorOpenFlag: ", frontLeftDoorOpenFlag,
                ", frontRightDoorOpenFlag: ", frontRightDoorOpenFlag,
                ", rearLeftDoorOpenFlag: ", rearLeftDoorOpenFlag,
                ", rearRightDoorOpenFlag: ", rearRightDoorOpenFlag,
                ", rearDoorOpenFlag: ", rearDoorOpenFlag
        );

        CarStateManager.getInstance().setCentralLockState(centralLockStateFlag);

        CarStateManager.getInstance().setDoorsStates(frontLeftDoorOpenFlag, frontRightDoorOpenFlag, rearLeftDoorOpenFlag, rearRightDoorOpenFlag, rearDoorOpenFlag);

        log.end();
    }

    /**
     * Called when message 0x305 received.
     * Parses central lock button state and hazard lights.
     *
     * @param data Bytes to parse
     */
    public static void LS_305(byte[] data) {
        log.start("LS_305");

        if (data.length < 6) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 6 - returning");
            return;
        }

        if (data.length > 6) {
            CarStateManager.getInstance().setCentralLockButtonState((data[6] & 0x01) != 0);
        } else {
            CarStateManager.getInstance().setCentralLockButtonState(data[1] != 0);
        }

        if ((data[3] & 0x10) != 0) {
            CarStateManager.getInstance().onHazardLightsPressed();
        }

        log.end();
    }

    /**
     * Called when message 0x370 received.
     * Parking brake state parsing.
     *
     * @param data Bytes to parse
     */
    public static void LS_370(byte[] data) {
        log.start("LS_370");

        if (data.length < 2) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }

        CarStateManager.getInstance().setParkingBrakeState((data[1] & 0x01) != 0);

        log.end();
    }
}
