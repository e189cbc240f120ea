/*
 * Decodes raw sensor frames into values that are pushed to the TripComputer singleton. Each method
 * first checks the frame's minimum length and returns after a warning when the frame is too short.
 * LS_130 also infers the car model from the frame length and keeps it in a static field. LS_500
 * later reads that field to choose its voltage offset, so voltage results depend on the most
 * recent LS_130 frame, with ASTRA_H used before any arrives.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.TripComputer;
import com.fentevik.carservice.util.CarModel;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

public class LiveSensorParser
{
	private static final Logger log = new Logger(LiveSensorParser.class);
	/**
	 * Shared across calls: only LS_130 writes it, and LS_500 and getCarModel read it.
	 */
	private static CarModel carModel = CarModel.ASTRA_H;

    public static void LS_130(final byte[] data)
    {
        log.start("LS_130");

        if (data.length < 3)
        {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 3 - returning");
            return;
        }

        // Length 8 selects CORSA_D and length 5 selects VECTRA_C; every other length of 3 or more
        // falls back to ASTRA_H.
        switch (data.length)
        {
            case 8:
                carModel = CarModel.CORSA_D;
                break;
            case 5:
                carModel = CarModel.VECTRA_C;
                break;
            default:
                carModel = CarModel.ASTRA_H;
                break;
        }

        log.verbose(String.format("RAW Consumption: %02X : %02X : %02X", data[0], data[1], data[2]));
		// Fuel saving is reported as on only when byte 0 is exactly 2.
		TripComputer.getInstance().setFuelSaving(data[0] == 2);

        log.end();
    }

    public static void LS_145(final byte[] data)
    {
        log.start("LS_145");

        if (data.length < 4)
        {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 4 - returning");
            return;
        }

        // Byte 3 is read unsigned and reduced by 40, so 0x82 (130) gives 90, and results range
        // from -40 to 215.
        int temperature = (data[3] & 0xFF) - 40;
        log.debug("temperature: ", temperature);
        TripComputer.getInstance().setEngineCoolantTemp(temperature);

        log.end();
    }

    public static void LS_375(final byte[] data)
    {
        log.start("LS_375");

        if (data.length < 2)
        {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }

        log.verbose(String.format("RAW Fuel level: %02X : %02X", data[0], data[1]));
        // Builds a big-endian 16-bit value from bytes 0 and 1, e.g. 0x01 0x2C gives 300, and
        // passes it on unscaled.
        int rawFuelLevel = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        log.debug("fuelLevel: ", rawFuelLevel);
        TripComputer.getInstance().setFuelLevel(rawFuelLevel);

        log.end();
    }

    public static void LS_500(final byte[] data)
    {
        log.start("LS_500");

        if (data.length < 2)
        {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }

        log.verbose(String.format("RAW Voltage: %02X : %02X", data[0], data[1]));
		double voltage = 0d;
		// The offset depends on the model: with data[1] = 110, ASTRA_H gives 2.8 + 11.0 = 13.8,
		// while CORSA_D and VECTRA_C give 13.3.
		switch(carModel)
		{
			case ASTRA_H:
				voltage = 2.8 + 0.1 * data[1];
				break;
			case CORSA_D:
			case VECTRA_C:
				voltage = 2.3 + 0.1 * data[1];
				break;
		}
		log.debug("voltage: ", voltage);
		TripComputer.getInstance().setVoltage(voltage);

        log.end();
    }

	public static CarModel getCarModel()
	{
		return carModel;
	}
}
