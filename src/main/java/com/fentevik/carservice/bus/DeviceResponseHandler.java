package com.fentevik.carservice.bus;

import android.annotation.SuppressLint;

import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.settings.SettingsCodecFactory;
import com.fentevik.carservice.menu.EhuStateManager;
import com.fentevik.carservice.menu.TripComputer;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Static handler for responses from the adapter - for example, the result of
 * CAN message sending, etc.
 */
public class DeviceResponseHandler {
	private static final Logger log = new Logger(DeviceResponseHandler.class);

	/**
	 * Consumes status message of a CAN message; handled the same way as
	 * {@link #DEV_10(byte[])}.
	 * 
	 * @param data
	 *            The packet payload
	 */
	@SuppressLint("DefaultLocale")
	public static void DEV_00(byte[] data) {
		// Logging reads data[0..2] first, so a payload shorter than three bytes throws here,
		// before delegating.
		log.start(LogLevel.DEBUG, "DEV_00", "data.length: ", data.length,
				String.format(", data[0]: %02X, data[1]: %02X, data[2]: %02X", data[0], data[1], data[2]));

		// The status byte means the same here, so the same pending-request bookkeeping applies.
		DEV_10(data);

		log.end(LogLevel.DEBUG);
	}

	/**
	 * Consumes status message of a sent CAN message command
	 * 
	 * @param data
	 *            The packet payload
	 */
	@SuppressLint("DefaultLocale")
	public static void DEV_10(byte[] data) {
		log.start(LogLevel.DEBUG, "DEV_10", "data.length: ", data.length,
				String.format(", data[0]: %02X, data[1]: %02X, data[2]: %02X", data[0], data[1], data[2]));

		// data[1] echoes the ID the request was sent with, and data[2] holds the result code.
		byte requestId = data[1];
		if (CommandSender.hasPending(requestId)) {
			byte command = CommandSender.getCommand(requestId);

			switch (data[2]) {
			// Only command 0x99 counts as a delivered CAN message. A success result for any other
			// pending command is logged as an error and is not recorded.
			case (byte) 0x00:
				// success
				if (command == (byte) 0x99)
					log.info(String.format("CAN message with request ID %02X has been successfully sent", requestId));

				else
					log.error(String.format("Invalid command for request ID %02X received: %02X", requestId, command));
				break;

			case (byte) 0x01:
				// error - invalid command format
				CommandSender.recordError(requestId, data[2]);
				log.error(String.format("Invalid CAN message command format for request ID %02X", requestId));
				break;

			case (byte) 0x02:
				// error - invalid command arguments
				CommandSender.recordError(requestId, data[2]);
				log.error(String.format("Invalid CAN message command arguments for request ID %02X", requestId));
				break;

			case (byte) 0x03:
				// error - access denied
				CommandSender.recordError(requestId, data[2]);
				log.error(String.format("Access for CAN message command is denied for request ID %02X", requestId));
				break;

			case (byte) 0xFF:
				// error - unknown command
				CommandSender.recordError(requestId, data[2]);
				log.error(String.format("Unknown CAN message command for request ID %02X", requestId));
				break;

			// Any result code not listed above is still passed raw to recordError.
			default:
				// error - invalid result
				CommandSender.recordError(requestId, data[2]);
				log.error(
						String.format("Unrecognized CAN message command result for request ID %02X, command %02X : %02X",
								requestId, command, data[2]));
				break;
			}

			// The entry is cleared for every outcome, so a repeated response with the same ID
			// falls into the unknown-ID branch below.
			CommandSender.removePending(requestId);
		}

		else
			log.error(String.format("Invalid CAN message command request ID: %02X", requestId));

		log.end(LogLevel.DEBUG);
	}

	/**
	 * Event informing whether the adapter is currently in sleep mode.
	 * 
	 * @param data
	 *            DATA1:DATA[0-1] contains adapter status:
	 *            <ul>
	 *            <li>00: ALT+TAB command, skipped</li>
	 *            <li>01: Adapter went to sleep now</li>
	 *            <li>02: Adapter woke up now</li>
	 *            </ul>
	 */
	public static void DEV_60(byte[] data) {
		log.start("DEV_60");

		// There is no length check, so the payload must have at least two bytes.
		log.verbose(String.format("RAW Data: %02X %02X", data[0], data[1]));

		switch (data[1]) {
		case (byte) 0x00:
			log.verbose("ALT+TAB command, skipping");
			break;

		case (byte) 0x01:
			log.debug("Adapter went to sleep now");
			DeviceState.getInstance().setSleeping(true);
			break;

		case (byte) 0x02:
			log.debug("Adapter woke up now");
			DeviceState.getInstance().setSleeping(false);
			break;

		default:
			log.warn(String.format("Unrecognized message id: %02X", data[1]));
			break;
		}

		log.end();
	}

	/**
	 * Event informing about current mileage and consumption counters.
	 * 
	 * @param data
	 *            The packet sent from the device.
	 * 
	 *            Payload structure:
	 *            <ul>
	 *            <li>DATA1:DATA[0-1] contains ID of the following four-byte reading:
	 *            <ul>
	 *            <li>00: Mileage</li>
	 *            <li>01: Consumption</li>
	 *            </ul>
	 *            </li>
	 *            <li>DATA1:DATA[2-5] - appropriate 4-byte number</li>
	 *            </ul>
	 */
	public static void DEV_61(byte[] data) {
		log.start("DEV_61");

		log.verbose(String.format("RAW Data: %02X %02X %02X %02X %02X %02X", data[0], data[1], data[2], data[3],
				data[4], data[5]));
		long value;

		switch (data[1]) {
		case (byte) 0x00:
			// Big-endian and unsigned, so bytes 00 01 86 A0 give 100000. The OR runs in int, and
			// the mask keeps a top byte of 0x80 or more from sign-extending into the long.
			value = ((data[2] << 24 & 0xFF000000) | (data[3] << 16 & 0xFF0000) | (data[4] << 8 & 0xFF00)
					| (data[5] & 0xFF)) & 0xFFFFFFFFL;
			log.verbose("mileage: ", value);
			TripComputer.getInstance().setMileage(value);
			break;

		case (byte) 0x01:
			value = ((data[2] << 24 & 0xFF000000) | (data[3] << 16 & 0xFF0000) | (data[4] << 8 & 0xFF00)
					| (data[5] & 0xFF)) & 0xFFFFFFFFL;
			log.verbose("consumption: ", value);
			TripComputer.getInstance().setConsumption(value);
			break;

		default:
			log.warn(String.format("Unrecognized message id: %02X", data[1]));
			break;
		}

		log.end();
	}

	/**
	 * Consumes the result of a command sent to the adapter.
	 * 
	 * @param data
	 *            The packet payload.
	 * 
	 *            Payload structure:
	 *            <ul>
	 *            <li>DATA1 = request ID</li>
	 *            <li>DATA2 = response result</li>
	 *            </ul>
	 */
	@SuppressLint("DefaultLocale")
	public static void DEV_7F(byte[] data) {
		log.start(LogLevel.DEBUG, "DEV_7F", "data.length: ", data.length,
				String.format(", data[0]: %02X, data[1]: %02X, data[2]: %02X", data[0], data[1], data[2]));

		// data[1] is the request ID and data[2] is the result code, as in DEV_10.
		byte requestId = data[1];
		if (CommandSender.hasPending(requestId)) {
			byte command = CommandSender.getCommand(requestId);

			switch (data[2]) {
			case (byte) 0x00:
				// success
				switch (command) {
				case (byte) 0xFF:
					log.debug("RESET request successful result received");
					break;

				case (byte) 0x00:
					// versions
					if (data.length > 11) {
						// Little-endian, unlike the counters in DEV_61. Bytes 04 03 02 01 at
						// data[4..7] give 0x01020304. The guard above requires data.length of at
						// least 12.
						int hardwareVersion = (data[4] & 0xFF) | ((data[5] << 8) & 0xFF00)
								| ((data[6] << 16) & 0xFF0000) | ((data[7] << 24) & 0xFFFFFF00);
						int softwareVersion = (data[8] & 0xFF) | ((data[9] << 8) & 0xFF00)
								| ((data[10] << 16) & 0xFF0000) | ((data[11] << 24) & 0xFFFFFF00);

						log.debug(String.format("Adapter hardware version: %08X", hardwareVersion));
						log.debug(String.format("Adapter firmware version: %d", softwareVersion));

						DeviceState.getInstance().setHardwareVersion(hardwareVersion);
						DeviceState.getInstance().setSoftwareVersion(softwareVersion);

					}

					else
						log.warn("Versions packet is too short - data.length: ", data.length);

					break;

				case (byte) 0x01:
					// serial number
					if (data.length > 10) {
						String serialNumber = null;
						try {
							// Reads the eight bytes data[3] through data[10], which is why the
							// guard is length > 10. If decoding fails, null is stored as the
							// serial number.
							serialNumber = new String(data, 3, 8, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							log.error("UnsupportedEncodingException: ", e);
						}
						log.debug("Adapter serial number: ", serialNumber);
						DeviceState.getInstance().setSerialNumber(serialNumber);
					}

					else
						log.warn("Serial packet is too short - data.length: ", data.length);

					break;

				case (byte) 0x02:
					// read settings
					log.debug("READ SETTINGS request successful result received");
					// The offset is looked up by request ID, so this must run before removePending
					// below.
					SettingsCodecFactory.getInstance().decodeSettings(CommandSender.getOffset(requestId), data);

					break;

				case (byte) 0x03:
					// write settings
					log.debug("WRITE SETTINGS request successful result received");
					break;

				case (byte) 0x08:
					// get counters
					log.debug("GET COUNTERS request successful result received");
                    break;

                case (byte) 0x09:
                    // CAR_PC RUN
                    log.debug("CAR_PC RUN request successful result received");
                    break;

				case (byte) 0x0A:
					if (data.length > 4) {
						log.debug(String.format("Icons data received: %02X %02X", data[3], data[4]));

						// data[3] packs two nibbles. data[4] carries six flags in bits 5 down to
						// 0, so 0x21 sets mp3Icon and auxState.
						byte tpIcon = (byte) (data[3] >> 4 & 0xF);
						byte rdmIcon = (byte) (data[3] & 0xF);
						byte mp3Icon = (byte) (data[4] >> 5 & 0x1);
						byte cdInIcon = (byte) (data[4] >> 4 & 0x1);
						byte asIcon = (byte) (data[4] >> 3 & 0x1);
						byte rdsIcon = (byte) (data[4] >> 2 & 0x1);
						byte regIcon = (byte) (data[4] >> 1 & 0x1);
						byte auxState = (byte) (data[4] & 0x1);
						EhuStateManager.getInstance().setIconsState(tpIcon, rdmIcon, mp3Icon, cdInIcon, asIcon,
								rdsIcon, regIcon, auxState);
					}

					else
						log.warn("EHU State packet is too short - data.length: ", data.length);

					break;

				case (byte) 0x0B:
					// set high speed
					log.debug("SET HIGH SPEED request successful result received");
					break;

				default:
					log.debug(String.format("Some other command result received for request ID %02X, command %02X : %02X",
							requestId, command, data[2]));
					break;
				}
				break;

			// Error results are only logged here. Unlike DEV_10, recordError is never called.
			case (byte) 0x01:
				// error - invalid command format
				log.error(String.format("Invalid command format for request ID %02X, command %02X", requestId,
						command));
				break;

			case (byte) 0x02:
				// error - invalid command arguments
				log.error(String.format("Invalid command arguments for request ID %02X, command %02X", requestId,
						command));
				break;

			case (byte) 0x03:
				// error - access denied
				log.error(String.format("Access for command is denied for request ID %02X, command %02X", requestId,
						command));
				break;

			case (byte) 0xFF:
				// error - unknown command
				log.error(String.format("Unknown command for request ID %02X, command %02X", requestId, command));
				break;

			default:
				// error - invalid result
				log.error(String.format("Unrecognized command result for request ID %02X, command %02X : %02X",
						requestId, command, data[2]));
				break;
			}

			// report command result to DeviceState
			DeviceState.getInstance().reportCommandResult(requestId, data[2]);

			// Removed last because getOffset above still needs the pending entry.
			CommandSender.removePending(requestId);
		}

		else
			log.error(String.format("Invalid request ID: %02X", requestId));

		log.end(LogLevel.DEBUG);
	}

}
