package com.fentevik.carservice.testdevice;

import android.content.Context;
import android.os.Environment;

import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.counters.SerialProtocol;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.device.Transport;
import com.fentevik.carservice.device.TransportException;
import com.fentevik.carservice.settings.SettingsCodecFactory;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.menu.EhuStateManager;
import com.fentevik.carservice.menu.TripComputer;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.CRC32;

public class DumpTestDevice
			implements Transport
{
	private static final Logger LOG = new Logger(DumpTestDevice.class);
	private boolean initialized;
	private int status;
	private boolean open;
	private File dumpFile;
	private InputStream inputStream;
	private Reader reader;
	private BufferedReader bufferedReader;
	private SerialProtocol encoder;
	private boolean playing;
	private boolean paused;
	private long lineNumber;
	private long lastTimestamp;
	private boolean countersEnabled;
	private int adapterSleepDelay;
	private byte powerOnEvent;
	private int powerOnDelay;
	private byte powerOffEvent;
	private int powerOffDelay;

	/**
	 * While paused, read returns 0 bytes without advancing the file.
	 */
	public void togglePause()
	{
		LOG.start("pauseResume");
		if (paused)
		{
			LOG.debug("Reading was paused, resuming from line ", lineNumber);
			sendToast("Resuming from line " + lineNumber);
			paused = false;
		}
		else
		{
			LOG.debug("Reading was not paused, pausing at line ", lineNumber);
			sendToast("Pausing at line " + lineNumber);
			paused = true;
		}
		LOG.end();
	}

	private byte parseHexByte(String hexByte)
	{
		// Parses as an int and keeps the low 8 bits, so "A5" is 165 and is stored as -91.
		return (byte)Integer.parseInt(hexByte, 16);
	}

	@Override
	public boolean initialize(Context context)
	{
		LOG.start("initialize");
		// Reconnecting closes first, which resets the playback state and streams.
		if (initialized)
		{
			LOG.info("Device already initialized - closing and reinitiazlizing");
			close();
		}		
		File sdCard = Environment.getExternalStorageDirectory();
		dumpFile = new File(sdCard.getAbsolutePath() + "/DroidOnCarDumps/dump.log");
		if (dumpFile.canRead())
		{
			encoder = new SerialProtocol();
			initialized = true;
			LOG.end("Initialization successfull - returning true");
			return true;
		}
		sendToast("Dump file is not accessible for read");
		initialized = false;
		// getStatus reports 1 after a failed initialize or close, and 2 once the dump is opened.
		status = 1;
		LOG.end(LogLevel.ERROR, "Dump file is not accessible - initialization unsuccessfull - returning false");
		return false;
	}

	private void sendToast(String toastMessage)
	{
		Event notifyEvent = new NotifyEvent("com.fentevik.intent.service.SHOW_TOAST_STRING");
		notifyEvent.setStringValue(toastMessage);
		EventBus.getInstance().post(notifyEvent);
	}

	@Override
	public boolean open()
	{
		LOG.start("open");
		if (!initialized)
		{
			LOG.end(LogLevel.ERROR, "Tried to open a non-initialized USB device - returning false");
			return false;
		}
		if (isOpen())
		{
			LOG.info("Device is already open - closing and reopening");
			close();
			// close clears initialized; initialize's checks still hold for the reopening
			initialized = true;
		}
		try
		{
			inputStream = new FileInputStream(dumpFile);
			reader = new InputStreamReader(inputStream, "UTF-8");
			bufferedReader = new BufferedReader(reader);
			status = 2;
			open = true;
			LOG.end("Test device opened successfully - returning true");
			return true;
		}
		catch (Exception ex)
		{
			sendToast("Could not open dump file for reading");
			// Releases whatever streams were created before the failure.
			closeStreams();
			status = 1;
			open = false;
			LOG.end(LogLevel.ERROR, "Could not open dump file - returning false");
			return false;
		}
	}

	public boolean isOpen()
	{
		LOG.start("isOpen");
		if (!initialized)
		{
			LOG.end("Tried to check status of a non-initialized Test device - returning false");
			return false;
		}
		LOG.end("result: ", open);
		return open;
	}

	@Override
	public boolean close()
	{
		LOG.start(LogLevel.DEBUG, "close");		
		// Also clears initialized, so initialize must run again before the dump can be reopened. The
		// next playback starts at line 1 with no initial delay.
		status = 1;
		initialized = false;
		playing = false;
		lineNumber = 0;
		lastTimestamp = 0;
		countersEnabled = false;
		paused = false;
		closeStreams();
		if (open)
		{
			open = false;
			LOG.end(LogLevel.DEBUG, "Test device successfully closed - returning true");
			return true;
		}
		LOG.end(LogLevel.DEBUG, "Test device wasn't open - returning false");
		return false;
	}

	private void closeStreams()
	{
		LOG.start("closeResources");
		// Each close is attempted on its own, so one failure does not skip the others.
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception ex)
			{
				LOG.error("Could not close bufferedReader: ", ex);
			}
		}
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception ex)
			{
				LOG.error("Could not close reader: ", ex);
			}
		}
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (Exception ex)
			{
				LOG.error("Could not close inputStream: ", ex);
			}
		}
		LOG.end();
	}

	@Override
	public boolean setSpeed(Speed speed)
	{
		LOG.start("setSpeed", "speed: ", speed);
		LOG.end();
		return true;
	}

	@Override
	public int getStatus()
	{
		LOG.start("getStatus");
		LOG.end("returning currentStatus: ", status);
		return status;
	}

	/**
	 * Until the CAR_PC RUN request is received, the test device answers the
	 * handshake requests ({@code GET VERSIONS}, {@code GET SERIAL},
	 * {@code SET HIGH SPEED}); CAR_PC RUN starts playing the dump. While
	 * playing, it answers {@code RESET}, {@code READ SETTINGS},
	 * {@code WRITE SETTINGS}, {@code GET COUNTERS} and {@code GET EHU STATE}.
	 *
	 * @param data the frame written to the device
	 * @return number of bytes written
	 * @throws TransportException if the device is not initialized and open
	 */
	@Override
	public int write(byte[] data)
		throws TransportException
	{
		LOG.start("write", "dataBuffer.length: ", data.length);
		if (!initialized || !isOpen())
		{
			LOG.end(LogLevel.ERROR, "Tried to write to a non-initialized or not open Test device - throwing exception");
			throw new TransportException("Test Device must be initialized and open before write.");
		}
		byte command = 0;
		byte requestId = 0;
		boolean validPacket = false;
		// Frames are told apart by length. 6 to 8 bytes are plain commands, 9 bytes must be
		// command 2 and longer frames must be command 3. Anything else leaves validPacket false.
		if (data.length == 6)
		{
			// simple packet, no data field
			if (data[0] != -2
						|| data[1] != -1
						|| data[5] != -4)
			{
				// not a valid frame
			}
			else
			{
				requestId = data[2];
				command = data[3];
				validPacket = true;
			}
		}
		else if (data.length == 7)
		{
			// simple packet, possibly with an escaped request id
			if (data[0] != -2
						|| data[1] != -1
						|| data[6] != -4)
			{
				// not a valid frame
			}
			else
			{
				// Java bytes are signed, so -2, -1, -4 and -3 match 0xFE, 0xFF, 0xFC and 0xFD. A
				// 0xFD before the request id marks it as escaped. OR-ing 0x80 restores its top bit,
				// so 0xFD 0x7E gives 0xFE.
				if (data[2] == -3)
				{
					requestId = (byte)(data[3] | 0x80);
					command = data[4];
				}
				else
				{
					requestId = data[2];
					command = data[3];
				}
				validPacket = true;
			}
		}
		else if (data.length == 8)
		{
			// packet with an escaped request id
			if (data[0] != -2
						|| data[1] != -1
						|| data[2] != -3
						|| data[7] != -4)
			{
				// not a valid frame
			}
			else
			{
				requestId = (byte)(data[3] | 0x80);
				command = data[4];
				validPacket = true;
			}
		}
		else if (data.length == 9)
		{
			// READ SETTINGS request
			if (data[0] != -2
						|| data[1] != -1
						|| data[3] != 2
						|| data[8] != -4)
			{
				// not a valid frame
			}
			else
			{
				requestId = data[2];
				command = data[3];
				validPacket = true;
			}
		}
		else if (data.length > 9)
		{
			// WRITE SETTINGS request
			if (data[0] != -2
						|| data[1] != -1
						|| data[3] != 3)
			{
				// not a valid frame
			}
			else
			{
				requestId = data[2];
				command = data[3];
				validPacket = true;
			}
		}
		// Before CAR_PC RUN, every valid frame is acknowledged with result 0 and removed from the
		// pending list, even an unknown command. Invalid frames are ignored.
		if (!playing)
		{
			if (validPacket)
			{
				switch (command)
				{
					case 0:
						LOG.debug("GET VERSIONS request received");
						DeviceState.getInstance().setHardwareVersion(32);
						DeviceState.getInstance().setSoftwareVersion(300);
						break;
					case 1:
						LOG.debug("GET SERIAL request received");
						DeviceState.getInstance().setSerialNumber("S0000047");
						break;
					case 9:
						LOG.debug("CAR_PC RUN request received");
						playing = true;
						break;
					case 11:
						LOG.debug("SET HIGH SPEED request received");
						break;
				}
				DeviceState.getInstance().reportCommandResult(requestId, (byte)0x00);
				CommandSender.removePending(requestId);
			}
		}
		else
		{
			if (validPacket)
			{
				byte[] response;
				int offset;
				switch (command)
				{
					case -1: // RESET
						LOG.debug("RESET request received");
						// RESET returns to handshake mode but keeps the file position and
						// lineNumber, so the next CAR_PC RUN continues where playback stopped.
						playing = false;
						countersEnabled = false;
						break;
					case 2: // READ SETTINGS
						LOG.debug("READ SETTINGS request received");
						// The offset is little-endian in frame bytes 5 and 6. Only offsets 0 and 8 have
						// a settings block.
						offset = ((data[5] & 0xFF) | (data[6] & 0xFF) << 8);
						if (offset == 0x00)
						{
							response = encodeFirstSettings();
							SettingsCodecFactory.getInstance().decodeSettings(offset, response);
						}
						else if (offset == 0x08)
						{
							response = encodeSecondSettings();
							SettingsCodecFactory.getInstance().decodeSettings(offset, response);
						}
						else
						{
							LOG.error("Wrong offset in READ SETTINGS request: ", offset);
						}
						break;
					case 3: // WRITE SETTINGS
						LOG.debug("WRITE SETTINGS request received");
						offset = ((data[5] & 0xFF) | (data[6] & 0xFF) << 8);
						if (offset == 0x00)
						{
							decodeFirstSettings(data);
						}
						break;
					case 8: // GET COUNTERS
						LOG.debug("GET COUNTERS request received");
						countersEnabled = true;
						break;
					case 10: // GET EHU STATE
						LOG.debug("GET EHU STATE request received");
						// Reports all eight EHU icon bytes as 0.
						EhuStateManager.getInstance()
															.setIconsState((byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
																						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00);
						break;
				}
				DeviceState.getInstance().reportCommandResult(requestId, (byte)0x00);
				CommandSender.removePending(requestId);
			}
			else if (data.length > 6)
			{
				LOG.debug("Send CAN message request received");
				CommandSender.removePending(data[2]);
			}
		}
		// The full length is reported even for frames that were ignored.
		return data.length;
	}

	/**
	 * Reads the next line of the dump file and writes its encoded form into
	 * the buffer. Lines are delayed by the difference of their timestamps, so
	 * the dump is replayed at the recorded rate.
	 *
	 * @param dataBuffer buffer receiving the encoded message
	 * @return number of bytes written into the buffer
	 * @throws TransportException if the device is not initialized and open
	 */
	@Override
	public int read(byte[] dataBuffer)
		throws TransportException
	{
		LOG.start("read");
		if (!initialized || !isOpen())
		{
			LOG.end(LogLevel.ERROR, "Tried to read from a non-initialized or not open USB device - throwing exception");
			throw new TransportException("Test Device must be initialized and open before read.");
		}
		int receivedBytes = 0;
		// While paused or not playing, no line is consumed and 0 bytes are returned, so resuming
		// continues at the same line.
		if (playing && !paused)
		{
			try
			{
				String readLine = bufferedReader.readLine();
				if (readLine != null)
				{
					lineNumber++;
					String[] parts = readLine.split(" ");
					// At least five tokens are needed: timestamp, type, address, count and one
					// data byte.
					if (parts.length > 4)
					{
						// found a line that looks like a message
						receivedBytes = parseLine(parts, dataBuffer);
					}
					else
					{
						sendToast("Line number " + lineNumber + " was skipped due to invalid format.");
					}
				}
				else
				{
					// Reaching end of file stops playback. lineNumber then equals the number of
					// lines read.
					sendToast("End of dump file reached, number of processed lines: " + lineNumber);
					playing = false;
				}
			}
			catch (IOException ex)
			{
				LOG.end(LogLevel.ERROR, "IOException while trying to read line from file: ", ex);
				return 0;
			}
		}
		LOG.end();
		return receivedBytes;
	}

	private int parseLine(String[] parts, byte[] dataBuffer)
	{
		try
		{
			int dataLength = Integer.parseInt(parts[3]);
			// The line format is "timestamp type hexAddress count byte...", so count data bytes
			// need 4 + count tokens. "1000 LS 110 2 A5 01" has 6.
			if (parts.length < 4 + dataLength)
			{
				sendToast("Line number " + lineNumber + " was skipped due to invalid format.");
				return 0;
			}
			long timestamp = Long.parseLong(parts[0]);
			String responseType = parts[1];
			int address = Integer.parseInt(parts[2], 16);
			// Timestamps are taken as milliseconds for Thread.sleep, so 1500 followed by 1750
			// waits 250 ms. While lastTimestamp is 0, as after close, the line is sent at once.
			if (lastTimestamp > 0)
			{
				try
				{
					Thread.sleep(timestamp - lastTimestamp);
				}
				catch (InterruptedException ex)
				{
					LOG.warn("Sleep thread has been interrupted");
				}
			}
			lastTimestamp = timestamp;
			// LS lines, and MS lines with an id other than the USDT ones, are forwarded as they are.
			// MS lines with a USDT id go through the encodeUsdtMessage framing, and any other type is
			// skipped.
			if ("LS".equals(responseType)
						|| ("MS".equals(responseType) && !isUsdtId(address)))
			{
				// low speed message or non-USDT mid speed message
				byte[] lineBytes = new byte[4 + dataLength];
				if ("LS".equals(responseType))
				{
					// Byte 0 is 16 for LS and 0 for MS. The address follows little-endian, so
					// 0x110 becomes 0x10 0x01. Data tokens start at parts[4], matching index 4
					// here.
					lineBytes[0] = 16;
				}
				else
				{
					lineBytes[0] = 0;
				}
				lineBytes[1] = 0x00;
				lineBytes[2] = (byte)(address & 0xFF);
				lineBytes[3] = (byte)((address >> 8) & 0xFF);
				for (int i = 4; i < 4 + dataLength; i++)
				{
					lineBytes[i] = parseHexByte(parts[i]);
				}
				byte[] encodedLine = encoder.encodePacket(lineBytes);
				// dataBuffer must hold the whole encoded packet, otherwise System.arraycopy
				// throws.
				System.arraycopy(encodedLine, 0, dataBuffer, 0, encodedLine.length);
				int returnValue = encodedLine.length;
				// Trip values are set only after GET COUNTERS and only from LS lines. They are
				// read unsigned and big-endian from the second and third data bytes.
				if (countersEnabled && "LS".equals(responseType))
				{
					if (address == 0x110)
					{
						long mileage = (lineBytes[5] & 0xFF) << 8 | lineBytes[6] & 0xFF;
						TripComputer.getInstance().setMileage(mileage);
					}
					else if (address == 0x130)
					{
						long consumption = (lineBytes[5] & 0xFF) << 8 | lineBytes[6] & 0xFF;
						TripComputer.getInstance().setConsumption(consumption);
					}
				}
				return returnValue;
			}
			if ("MS".equals(responseType))
			{
				return encodeUsdtMessage(address, dataLength, parts, dataBuffer);
			}
			sendToast("Line number " + lineNumber + " was skipped due to invalid format.");
		}
		catch (NumberFormatException ex)
		{
			sendToast("Line number " + lineNumber + " was skipped due to invalid format.");
		}
		return 0;
	}

	private boolean isUsdtId(int address)
	{
		if (address == 0x6C1)
		{
			return true;
		}
		if (address == 0x6C7)
		{
			return true;
		}
		if (address == 0x6C8)
		{
			return true;
		}
		return false;
	}

	/**
	 * Encodes a mid speed message. Messages shorter than 8 bytes are sent in
	 * a single frame, longer ones are split into a first frame and
	 * consecutive frames.
	 *
	 * @param address message id
	 * @param bytesTotal number of data bytes
	 * @param parts parts of the dump line
	 * @param dataBuffer buffer receiving the encoded frames
	 * @return number of bytes written into the buffer
	 */
	private int encodeUsdtMessage(int address, int bytesTotal, String[] parts, byte[] dataBuffer)
	{
		// Fewer than 8 data bytes fit in one frame, whose byte 4 is the length. parts[i - 1] maps
		// frame index 5 to the first data token, parts[4].
		if (bytesTotal < 8)
		{
			// simple transport
			byte[] responseBytes = new byte[5 + bytesTotal];
			responseBytes[0] = 0;
			responseBytes[1] = 0x00;
			responseBytes[2] = (byte)(address & 0xFF);
			responseBytes[3] = (byte)((address >> 8) & 0xFF);
			responseBytes[4] = (byte)bytesTotal;
			for (int i = 5; i < 5 + bytesTotal; i++)
			{
				responseBytes[i] = parseHexByte(parts[i - 1]);
			}
			byte[] encodedResponse = encoder.encodePacket(responseBytes);
			System.arraycopy(encodedResponse, 0, dataBuffer, 0, encodedResponse.length);
			return encodedResponse.length;
		}
		else
		{
			byte[] responseBytes = new byte[12];
			responseBytes[0] = 0;
			responseBytes[1] = 0x00;
			responseBytes[2] = (byte)(address & 0xFF);
			responseBytes[3] = (byte)((address >> 8) & 0xFF);
			// In the first frame, byte 4 is 0x10 plus the top nibble of the 12-bit length and byte
			// 5 is its low byte. A length of 20 gives 0x10 0x14, followed by the first 6 data
			// bytes.
			responseBytes[4] = (byte)((0x10 | ((bytesTotal >> 8) & 0x0F)));
			responseBytes[5] = (byte)(bytesTotal & 0xFF);
			int i = 6;
			for (; i < 12; i++)
			{
				responseBytes[i] = parseHexByte(parts[i - 2]);
			}
			byte[] encodedResponse = encoder.encodePacket(responseBytes);
			System.arraycopy(encodedResponse, 0, dataBuffer, 0, encodedResponse.length);
			int totalLength = encodedResponse.length;
			int bytesSent = 6;
			int byteNumber = 10;
			int sequenceNumber = 0x21;
			// Frames after the first carry up to 7 data bytes each, with a sequence byte running
			// 0x21 to 0x2F and then wrapping to 0x20. For 20 data bytes this gives 6 in the first
			// frame, then 7 with 0x21, then 7 with 0x22.
			while (bytesSent < bytesTotal)
			{
				int bytesRemaining = bytesTotal - bytesSent;
				// A full frame is 5 header bytes plus 7 data bytes. A shorter tail gets 5 plus
				// what remains, so 4 remaining bytes make a 9-byte frame.
				int bytesInThisResponse = bytesRemaining >= 7 ? 12 : bytesRemaining + 5;
				responseBytes = new byte[bytesInThisResponse];
				responseBytes[0] = 0;
				responseBytes[1] = 0x00;
				responseBytes[2] = (byte)(address & 0xFF);
				responseBytes[3] = (byte)((address >> 8) & 0xFF);
				responseBytes[4] = (byte)sequenceNumber;
				i = 5;
				while (i < bytesInThisResponse)
				{
					responseBytes[i] = parseHexByte(parts[byteNumber++]);
					bytesSent++;
					i++;
				}
				responseBytes = encoder.encodePacket(responseBytes);
				System.arraycopy(responseBytes, 0, dataBuffer, totalLength, responseBytes.length);
				totalLength += responseBytes.length;
				if (sequenceNumber == 0x2F)
				{
					sequenceNumber = 0x20;
				}
				else
				{
					sequenceNumber++;
				}
			}
			return totalLength;
		}
	}

	private void decodeFirstSettings(byte[] settings)
	{
		LOG.start("decodeFirstSettingsMessage", "settings.length: ", settings.length);
		// Fields are little-endian starting at frame byte 7, after the start byte, header, request
		// id, command, length and two offset bytes. encodeFirstSettings returns them in the same order, so a write at offset 0 reads
		// back unchanged.
		adapterSleepDelay = ((settings[8] & 0xFF) << 8) | (settings[7] & 0xFF);
		powerOnEvent = (byte)(settings[9] & 0xFF);
		powerOnDelay = ((settings[11] & 0xFF) << 8) | (settings[10] & 0xFF);
		powerOffEvent = (byte)(settings[12] & 0xFF);
		powerOffDelay = (((settings[14] & 0xFF) << 8) | (settings[13] & 0xFF));
		LOG.end("adapterSleepDelay: ", adapterSleepDelay, ", powerOnEvent: ",
					powerOnEvent, ", powerOnDelay: ", powerOnDelay,
					", powerOffEvent: ", powerOffEvent,
					", powerOffDelay: ", powerOffDelay);
	}

	private byte[] encodeFirstSettings()
	{
		LOG.start("encodeFirstSettingsMessage");
		// Four zero bytes come before the eight settings bytes.
		byte[] response = new byte[12];
		response[0] = 0;
		response[1] = 0;
		response[2] = 0;
		response[3] = 0;
		response[4] = (byte)(adapterSleepDelay & 0xFF);
		response[5] = (byte)((adapterSleepDelay >> 8) & 0xFF);
		response[6] = powerOnEvent;
		response[7] = (byte)(powerOnDelay & 0xFF);
		response[8] = (byte)((powerOnDelay >> 8) & 0xFF);
		response[9] = powerOffEvent;
		response[10] = (byte)(powerOffDelay & 0xFF);
		response[11] = (byte)((powerOffDelay >> 8) & 0xFF);
		LOG.end();
		return response;
	}

	private byte[] encodeSecondSettings()
	{
		LOG.start("encodeSecondSettingsMessage");
		CRC32 crc = new CRC32();
		byte[] bytes = new byte[8];
		bytes[0] = (byte)(adapterSleepDelay & 0xFF);
		bytes[1] = (byte)((adapterSleepDelay >> 8) & 0xFF);
		bytes[2] = powerOnEvent;
		bytes[3] = (byte)(powerOnDelay & 0xFF);
		bytes[4] = (byte)((powerOnDelay >> 8) & 0xFF);
		bytes[5] = powerOffEvent;
		bytes[6] = (byte)(powerOffDelay & 0xFF);
		bytes[7] = (byte)((powerOffDelay >> 8) & 0xFF);
		// The second block holds only a CRC32 over the eight settings bytes, little-endian in
		// bytes 4 to 7, with bytes 0 to 3 zero. A value of 0x12345678 gives 78 56 34 12.
		crc.update(bytes);
		long crcValue = crc.getValue();
		bytes = new byte[8];
		bytes[4] = (byte)(crcValue & 0xFF);
		bytes[5] = (byte)((crcValue >> 8) & 0xFF);
		bytes[6] = (byte)((crcValue >> 16) & 0xFF);
		bytes[7] = (byte)((crcValue >> 24) & 0xFF);
		LOG.end();
		return bytes;
	}
}
