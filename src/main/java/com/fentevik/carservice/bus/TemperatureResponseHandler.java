/*
 * Decodes an outside-temperature packet and stores the temperature in degrees in the shared
 * ClimateState instance.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.ClimateState;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Static handler for temperature data
 */
public class TemperatureResponseHandler {
	private static final Logger log = new Logger(TemperatureResponseHandler.class);

	/**
	 * Consumes outside temperature message.
	 * 
	 * @param data
	 *            The packet payload
	 */
	public static void LS_445(byte[] data) {
		log.start("LS_445");

		// The reading sits in data[1], so shorter packets are logged and dropped.
		if (data.length < 2) {
			log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
			return;
		}

		log.verbose(String.format("RAW Temperature: %02X", data[1]));

		// Masking makes the byte unsigned, giving half-degree steps offset by 40: 0x5A is 90, so
		// (90 - 80) / 2 = 5.0, and 0x00 gives -40.0.
		float temperature = (((float) (data[1] & 0xFF) - 80) / 2);
		log.verbose("Temperature: ", temperature);

		ClimateState.getInstance().setOutsideTemp(temperature);

		log.end();
	}

}
