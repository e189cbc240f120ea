/*
 * Decodes engine speed, vehicle speed and range frames and pushes the values to the TripComputer
 * singleton, warning and returning when a frame is too short.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.TripComputer;
import com.fentevik.carservice.util.CarModel;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

public class MsgSensorParser
{
	private static final Logger log = new Logger(MsgSensorParser.class);
	private static CarModel carModel = CarModel.ASTRA_H;

    public static void MS_4E8(final byte[] data)
    {
        log.start("MS_4E8");

        if (data.length < 6)
        {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 6 - returning");
            return;
        }

        log.verbose(String.format("RAW RPM & Speed: %02X : %02X : %02X : %02X",
                data[2], data[3], data[4], data[5]));
        // Builds a big-endian value from bytes 2 and 3 and divides it by 4, e.g. 0x0B 0xB8 (3000)
        // gives 750.
        int rpm = ((data[2] << 8) | (data[3] & 0xFF)) / 4;
        log.debug("rpm: ", rpm);
        TripComputer.getInstance().setRpm(rpm);

        // Byte 4 counts steps of 200 and byte 5 adds the remainder; the result is divided by 100
        // below, so 0x19 0x00 gives 5000 and a speed of 50.0.
        int parsedSpeed = (0xFF & data[5]) + ((0xFF & data[4]) * 200);
        log.debug("speed: ", parsedSpeed);
        TripComputer.getInstance().setSpeed(parsedSpeed / 100d);

        log.end();
    }

    public static void MS_4EE(final byte[] data)
    {
        log.start("MS_4EE");

        if (data.length < 4)
        {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 4 - returning");
            return;
        }

        log.verbose(String.format("RAW Range: %02X : %02X", data[2], data[3]));
        // Builds a big-endian value from bytes 2 and 3, e.g. 0x01 0xF4 gives 500, and passes it on
        // unscaled.
        int range = (data[2] << 8) | (data[3] & 0xFF);
        log.debug("range: ", range);
        TripComputer.getInstance().setRange(range);

        log.end();
    }
}
