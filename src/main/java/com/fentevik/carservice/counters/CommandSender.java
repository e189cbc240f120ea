package com.fentevik.carservice.counters;

import android.annotation.SuppressLint;

import com.fentevik.carservice.settings.SettingsCodecFactory;
import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.CanBus;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set of functions allowing to send various command to device.
 */
public class CommandSender {
    /**
     * Logger instance.
     */
    private final static Logger logger = new Logger(CommandSender.class);
    /**
     * Lock object.
     */
    private final static Object lock = new Object();

    // Command bytes sent to the device.
    private static final byte COM_VERSION = 0x00;
    private static final byte COM_SER = 0x01;
    private static final byte CMD_SETREAD = 0x02;
    private static final byte CMD_SETWRITE = 0x03;
    private static final byte COM_COUNTERS = 0x08;
    private static final byte COM_CARPC = 0x09;
    private static final byte COM_EHUSTATE = 0x0A;
    private static final byte COM_HSPEED = 0x0B;
    private static final byte COM_CANSEND = (byte) 0x99;
    private static final byte COM_RESET = (byte) 0xFF;
    // First byte of every request packet.
    private static final byte CAN_SENDID = (byte) 0xFF;
    // Result codes of sendCANMessage.
    private static final byte ERR_FORMAT = 0x01;
    /**
     * Casting 0xF0 to byte gives -16, the value documented as the timeout result.
     */
    private static final byte ERR_TIMEOUT = (byte) 0xF0;

    /**
     * Temporary variable where generated unique request ID will be stored.
     */
    private static byte requestCounter = 0;
    /**
     * Map with pending request ID as a key and sent message command as a mapped value. The pending
     * maps are concurrent: the read thread removes entries while a sender adds them.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Byte, Byte> pendingCommands = new ConcurrentHashMap<>();
    /**
     * Map with pending request ID as a key and error code which will be returned in response.
     * If key does not exist in this map, then this is a sign that command execution has been
     * successfully processed by device. In this case only {@link #pendingCommands} map must be
     * used.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Byte, Byte> pendingErrors = new ConcurrentHashMap<>();
    /**
     * Map with pending request ID as a key and base settings address offset as a mapped value.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Byte, Integer> pendingOffsets = new ConcurrentHashMap<>();

    /**
     * @param requestId - ID of request command;
     * @return command byte for request message with provided requestId.
     */
    public static byte getCommand(byte requestId) {
        // Callers must check hasPending first: an unknown ID gives a null from the map, and
        // unboxing it throws NullPointerException.
        return pendingCommands.get(requestId);
    }

    /**
     * Returns settings base address offset for request message with provided requestId.
     *
     * @param requestId - ID of request command;
     * @return settings base address offset.
     */
    public static int getOffset(byte requestId) {
        // Only read-settings requests store an offset, and only until they finish, so other IDs
        // and finished reads throw NullPointerException on unboxing.
        return pendingOffsets.get(requestId);
    }

    /**
     * Returns boolean indicating if pending request with provided requestId exists or not.
     *
     * @param requestId - ID of request command;
     * @return <b>true</b> if pending request with provided requestId exists, <b>false</b>
     * otherwise.
     */
    public static boolean hasPending(byte requestId) {
        // The waiting loops treat a missing entry here as "device has answered"; an entry in
        // pendingErrors then marks that answer as a failure.
        return pendingCommands.containsKey(requestId);
    }

    /**
     * Removes pending request with provided request ID.
     *
     * @param requestId - ID of request command.
     */
    public static void removePending(byte requestId) {
        // Only the command entry is removed; the error and offset entries for the same ID stay in
        // place until the waiting sender clears them.
        pendingCommands.remove(requestId);
    }

    /**
     * Set of wrapper functions which generate request ID and send request command via serial
     * protocol to device.
     *
     * @return generated request command ID;
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    public static byte requestReset() throws InterruptedException {
        // These wrappers do not wait for a reply. The returned ID stays pending until a response
        // removes it, and callers poll hasPending.
        logger.start("requestReset");
        logger.end();

        return sendCommand(COM_RESET);
    }

    public static byte requestSerial() throws InterruptedException {
        logger.start("requestSerial");
        logger.end();

        return sendCommand(COM_SER);
    }

    public static byte requestSetHighSpeed() throws InterruptedException {
        logger.start("requestSetHighSpeed");
        logger.end();

        return sendCommand(COM_HSPEED);
    }

    public static byte requestVersions() throws InterruptedException {
        logger.start("requestVersions");
        logger.end();

        return sendCommand(COM_VERSION);
    }

    /**
     * Resets temporary variables used to handle received responses.
     */
    public static void reset() {
        logger.start("reset");

        // After this the next generated request ID is 1 again, because IDs are pre-incremented
        // before use.
        requestCounter = 0;
        pendingCommands.clear();
        pendingErrors.clear();
        pendingOffsets.clear();

        logger.end();
    }

    /**
     * Method generates and asynchronously sends request resulting in settings write, then waits for
     * particular responses for timeout of 500ms.
     *
     * @return boolean indicating whether write request was successful.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    public static boolean writeSettings() throws InterruptedException {
        logger.start("writeSettings");

        int offset = 0;
        // Blocks are sent in array order, and each offset is the sum of the earlier block sizes.
        // For example, sizes {16, 32} give offset 0, then 16.
        byte[] blocks = SettingsCodecFactory.getInstance().getBlockLengths();
        for (byte dataLength : blocks) {
            logger.debug("Iteration for dataLength: ", dataLength, ", offset: ", offset);

            // Only the offset is passed; the block content and length come from buildWriteRequest.
            // The first failing block stops the loop, and later blocks are not written.
            if (!sendWriteSettingsRequest(offset)) {
                logger.end("Timeout or error occurred while writing settings, returning false");

                return false;
            }

            offset += dataLength;
        }

        logger.end("Settings has been successfully written, returning true");

        return true;
    }

    /**
     * Saves error code received for request.
     *
     * @param requestId - unique ID of request command;
     * @param result    - received error code.
     */
    public static void recordError(byte requestId, byte result) {
        // Must be called before removePending for the same ID. Otherwise a waiting loop can see
        // the command gone, find no error, and report success.
        pendingErrors.put(requestId, result);
    }

    public static byte requestCarPCRun() throws InterruptedException {
        logger.start("requestCarPCRun");
        logger.end();

        return sendCommand(COM_CARPC);
    }

    public static byte requestCounters() throws InterruptedException {
        logger.start("requestCounters");
        logger.end();

        return sendCommand(COM_COUNTERS);
    }

    public static byte requestEHUState() throws InterruptedException {
        logger.start("requestEHUState");
        logger.end();

        return sendCommand(COM_EHUSTATE);
    }

    /**
     * Method generates and asynchronously sends request resulting in receiving settings, during
     * which reads block of data and queues it to receive request until whole buffer is read.
     *
     * @return boolean indicating whether read request was successful.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    public static boolean readSettings() throws InterruptedException {
        logger.start("readSettings");

        byte[] blocks = SettingsCodecFactory.getInstance().getBlockLengths();
        int offset = 0;
        for (byte dataLength : blocks) {
            logger.debug("Iteration for dataLength: ", dataLength, ", offset: ", offset);

            // The first block that still fails after all retries ends the read, and later blocks
            // are not requested.
            if (!sendReadSettingsRequest(offset, dataLength)) {
                logger.end("Timeout or error occurred while reading settings, returning false");

                return false;
            }

            offset += dataLength;
        }

        logger.end("Settings has been successfully read, returning true");

        return true;
    }

    /**
     * Wrapper function, which adds request header with generated request ID. Then, generated
     * request is added to sending queue and request ID is returned.
     *
     * @param command - command byte which must be sent to device;
     * @return generated request command ID.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    private static byte sendCommand(byte command) throws InterruptedException {
        logger.start("sendCommand", String.format("command: %02X", command));

        byte requestId = registerRequest(command);
        byte[] rawData = {CAN_SENDID, requestId, command};
        QueueManager.getInstance().addRawBytes(rawData);

        logger.end(String.format("Returning sent request ID: %02X", requestId));

        return requestId;
    }

    /**
     * Takes the next request ID and registers it as pending for the command. Every sender calls
     * this before it queues its packet, so a reply handled right after sending already finds its
     * pending entry. The lock, which a CAN send holds for its whole retry loop, keeps two senders
     * from taking the same ID.
     *
     * @param command - command byte of the request;
     * @return the request ID.
     */
    private static byte registerRequest(byte command) {
        synchronized (lock) {
            // The byte counter wraps after 127 to -128 and reaches 0 again after 256 requests. An
            // ID is unique only within the last 256 requests, and reusing one overwrites its
            // pending entry.
            pendingCommands.put(++requestCounter, command);
            return requestCounter;
        }
    }

    /**
     * Wrapper for {@link #sendCANMessage(CanBus, int, int, byte[], long)} method, which takes
     * minimalCheckInterval parameter equal to zero, so default interval of 10ms is used.
     *
     * @param canBusId  - CAN bus ID: MS or LS;
     * @param messageId - CAN packet message ID;
     * @param dataLen   - CAN packet data length (0 to 8). If data is longer, it will be truncated.
     * @param data      - CAN packet data.
     * @return result code.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    public static byte sendCANMessage(CanBus canBusId, int messageId, int dataLen, byte[] data) throws InterruptedException {
        return sendCANMessage(canBusId, messageId, dataLen, data, 0);
    }

    /**
     * Sends CAN message command through serial protocol and waits for a response, which consists
     * of following steps:
     * <p>
     * - put CAN packet parameters to {@link CanFrame#encode(CanBus, int, byte, byte[])} method and
     * get generated packet;
     * <p>
     * - in loop: generate request ID, add generated packet to {@link QueueManager} sending queue,
     * sleep for minimalCheckInterval and check if request with generated ID processing has been
     * completed with 10ms interval, up to 100ms;
     * <p>
     * - if request has been failed or timeout occurred, then steps described above must be repeated
     * for a maximum of 10 times.
     *
     * @param canBusId             - CAN bus ID: MS or LS;
     * @param messageId            - CAN packet message ID;
     * @param dataLen              - CAN packet data length (0 to 8). If data is longer, it will be truncated;
     * @param data                 - CAN packet data;
     * @param minimalCheckInterval - minimal interval before checking if request has been complete
     *                             (in milliseconds).
     * @return 0 on success, 1 if CAN packet data is invalid, -16 on timeout or error.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    public static byte sendCANMessage(CanBus canBusId, int messageId, int dataLen, byte[] data, long minimalCheckInterval) throws InterruptedException {
        // Serializes concurrent CAN sends so that two retry loops do not share the request counter
        // and maps at the same time.
        synchronized (lock) {
            logger.start("sendCANMessage", "canBusId: ", canBusId, ", messageId: ", Integer.toHexString(messageId), ", length: ", dataLen, ", data.length: ", data.length, ", delayBeforeCheck: ", minimalCheckInterval);

            // Zero or a negative value falls back to 10 ms.
            if (minimalCheckInterval <= 0) {
                minimalCheckInterval = 10;
            }

            // encode returns an empty array when dataLen is above 8 or when the bus ordinal is
            // neither 0 nor 1.
            byte[] rawData = CanFrame.encode(canBusId, messageId, (byte) dataLen, data);
            if (rawData.length == 0) {
                logger.end(LogLevel.ERROR, "Wrong CAN packet data, returning invalid format code");

                return ERR_FORMAT;
            }

            // Each of the up to 10 attempts uses a fresh request ID, so only a reply to the
            // current attempt ends the wait.
            for (int index = 0; index < 10; index++) {
                byte requestId = registerRequest(COM_CANSEND);
                // Byte 1 of the encoded frame is left 0 by encode and carries the request ID.
                rawData[1] = requestId;
                QueueManager.getInstance().addRawBytes(rawData);
                logger.debug(String.format(Locale.US, "Sent request ID: %02X within attempt number: %d", requestId, index));

                logger.debug("Sleeping ", minimalCheckInterval, " ms before initial check");
                Thread.sleep(minimalCheckInterval);

                boolean foundError = false;
                // Checks run at minimalCheckInterval, then every 10 ms up to 100 ms. With 10 ms
                // there are 10 checks; with 50 ms there are 6. Above 100 ms the body never runs,
                // so every attempt counts as a timeout.
                for (long timeInterval = minimalCheckInterval; timeInterval <= 100; timeInterval += 10) {
                    if (!pendingCommands.containsKey(requestId)) {
                        foundError = pendingErrors.containsKey(requestId);
                        if (!foundError) {
                            logger.end(LogLevel.DEBUG, "Request has been successfully processed, returning success code");

                            // Success is reported only when the command entry is gone and no error
                            // was recorded for this ID.
                            return 0;
                        } else {
                            byte result = pendingErrors.get(requestId);
                            pendingErrors.remove(requestId);

                            logger.warn(String.format(Locale.US, "Request ID %02X has been processed with error: %02X (already waited %d ms), trying to send message one more time (attempt: %d)", requestId, result, timeInterval, index));
                            break;
                        }
                    } else {
                        if (timeInterval < 100) {
                            logger.debug("Request has not been processed yet, waiting another ", 10L, " ms (already waited ", timeInterval, " ms)");

                            Thread.sleep(10);
                        } else {
                            logger.warn(String.format(Locale.US, "Timeout occurred while waiting for result of request ID: %02X, trying to send message one more time (attempt: %d)", requestId, index));

                            break;
                        }
                    }
                }
            }

            logger.end(LogLevel.ERROR, "Timeout or error occurred while waiting for result, returning timeout code");

            // ERR_TIMEOUT is 0xF0, which is -16 as a signed byte. The worst case is about 10
            // attempts of roughly 100 ms each.
            return ERR_TIMEOUT;
        }
    }

    /**
     * Sends CMD_SETREAD command through serial protocol and waits for a boolean result, which
     * consists of following steps:
     * <p>
     * - in loop: generate prepared request, add generated packet to {@link QueueManager} sending
     * queue, sleep for 10ms and check if request with generated ID processing has been completed
     * with 10ms interval, up to 500ms;
     * <p>
     * - if request has been failed or timeout occurred, then steps described above must be repeated
     * for a maximum of 10 times.
     *
     * @param baseOffset - base address offset;
     * @param dataLen    - length of data block to read.
     * @return boolean indicating whether read operation was successful.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    private static boolean sendReadSettingsRequest(int baseOffset, byte dataLen) throws InterruptedException {
        logger.start("sendReadSettingsRequest", "offset: ", baseOffset, ", dataLength: ", dataLen);

        // Layout: header, request ID (filled in per attempt), command, block length, and offset in
        // little-endian order. For example, offset 0x0123 is sent as 0x23, 0x01. Offsets above
        // 0xFFFF lose their upper bits.
        byte[] rawData = new byte[]{
                CAN_SENDID,
                0,
                CMD_SETREAD,
                dataLen,
                (byte) baseOffset,
                (byte) ((baseOffset >> 8) & 0xff)
        };

        for (int index = 0; index < 10; index++) {
            byte requestId = registerRequest(CMD_SETREAD);
            rawData[1] = requestId;
            // The offset is stored per request ID so the response handler can place the returned
            // block through getOffset.
            pendingOffsets.put(requestId, baseOffset);
            QueueManager.getInstance().addRawBytes(rawData);
            logger.debug(String.format(Locale.US, "Sent first request ID: %02X within attempt number: %d", requestId, index));

            logger.debug("Sleeping ", 10L, " ms before initial check");
            Thread.sleep(10);

            boolean foundError = false;
            // Each attempt polls every 10 ms for up to 500 ms. Ten attempts can take about 5 s
            // before false is returned.
            for (long timeInterval = 10; timeInterval <= 500; timeInterval += 10) {
                if (!pendingCommands.containsKey(requestId)) {
                    foundError = pendingErrors.containsKey(requestId);
                    if (!foundError) {
                        logger.end(LogLevel.DEBUG, "Request has been successfully processed, returning true");

                        // The offset entry is removed on success, error and timeout alike, so
                        // finished reads leave nothing in pendingOffsets.
                        pendingOffsets.remove(requestId);

                        return true;
                    } else {
                        byte result = pendingErrors.get(requestId);
                        pendingErrors.remove(requestId);
                        pendingOffsets.remove(requestId);

                        logger.warn(String.format(Locale.US, "Request ID %02X has been processed with error: %02X (already waited %d ms), trying to send message one more time (attempt: %d)", requestId, result, timeInterval, index));
                        break;
                    }
                } else {
                    if (timeInterval < 500) {
                        logger.debug("Request has not been processed yet, waiting another ", 10L, " ms (already waited ", timeInterval, " ms)");

                        Thread.sleep(10);
                    } else {
                        logger.warn(String.format(Locale.US, "Timeout occurred while waiting for result of request ID: %02X, trying to send message one more time (attempt: %d)", requestId, index));

                        pendingOffsets.remove(requestId);
                        break;
                    }
                }
            }
        }

        logger.end(LogLevel.ERROR, "Timeout or error occurred while waiting for result, returning false");

        return false;
    }

    /**
     * Sends CMD_SETWRITE command through serial protocol and waits for a boolean result, which
     * consists of following steps:
     * <p>
     * - in loop: generate prepared request, add generated packet to {@link QueueManager} sending
     * queue, sleep for 10ms and check if request with generated ID processing has been completed
     * with 10ms interval, up to 500ms;
     * <p>
     * - if request has been failed or timeout occurred, then steps described above must be repeated
     * for a maximum of 10 times.
     *
     * @param offset - address offset;
     * @return boolean indicating whether write operation was successful.
     * @throws InterruptedException in the event that thread has been interrupted.
     */
    private static boolean sendWriteSettingsRequest(int offset) throws InterruptedException {
        logger.start("sendWriteSettingsRequest", "offset: ", offset);

        // The built request must be at least 3 bytes long; its first three bytes are overwritten
        // with the header.
        byte[] rawData = SettingsCodecFactory.getInstance().encodeSettings(offset);
        rawData[0] = CAN_SENDID;
        rawData[1] = 0;
        rawData[2] = CMD_SETWRITE;

        for (int index = 0; index < 10; index++) {
            // No offset is recorded for writes, so getOffset must not be called with a write
            // request ID.
            byte requestId = registerRequest(CMD_SETWRITE);
            rawData[1] = requestId;
            QueueManager.getInstance().addRawBytes(rawData);
            logger.debug(String.format(Locale.US, "Sent first request ID: %02X within attempt number: %d", requestId, index));

            logger.debug("Sleeping ", 10L, " ms before initial check");
            Thread.sleep(10);

            boolean foundError = false;
            for (long timeInterval = 10; timeInterval <= 500; timeInterval += 10) {
                if (!pendingCommands.containsKey(requestId)) {
                    foundError = pendingErrors.containsKey(requestId);
                    if (!foundError) {
                        logger.end(LogLevel.DEBUG, "Request has been successfully processed, returning true");

                        return true;
                    } else {
                        byte result = pendingErrors.get(requestId);
                        pendingErrors.remove(requestId);

                        logger.warn(String.format(Locale.US, "Request ID %02X has been processed with error: %02X (already waited %d ms), trying to send message one more time (attempt: %d)", requestId, result, timeInterval, index));
                        break;
                    }
                } else {
                    if (timeInterval < 500) {
                        logger.debug("Request has not been processed yet, waiting another ", 10L, " ms (already waited ", timeInterval, " ms)");

                        Thread.sleep(10);
                    } else {
                        logger.warn(String.format(Locale.US, "Timeout occurred while waiting for result of request ID: %02X, trying to send message one more time (attempt: %d)", requestId, index));

                        break;
                    }
                }
            }
        }

        logger.end(LogLevel.ERROR, "Timeout or error occurred while waiting for result, returning false");

        return false;
    }
}
