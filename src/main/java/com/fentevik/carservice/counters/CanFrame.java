package com.fentevik.carservice.counters;

import android.annotation.SuppressLint;

import com.fentevik.carservice.util.CanBus;

/**
 * Class represents single CAN-bus frame which could be decoded from existing {@code byte[]} array
 * or encoded from various parameters.
 */
public class CanFrame {
    private CanBus canBusId;
    private int messageId;
    private byte[] data;

    /**
     * Constructor receives array of bytes and tries to decode CAN bus frame data out of it.
     *
     * @param data - CAN-bus frame data which must be decoded.
     */
    public CanFrame(byte[] data) {
        // Bits 4 to 6 of the first byte select the bus: 0 is MS, 1 is LS, and any other value is
        // DEV.
        int busNumber = (data[0] >> 4) & 0x7;
        int startOfData = 4;
        if (busNumber == 1) {
            canBusId = CanBus.LS;
        } else if (busNumber == 0) {
            canBusId = CanBus.MS;
        } else {
            canBusId = CanBus.DEV;
        }

        // When bit 6 of byte 1 is set there is no message ID and data begins at byte 6. The input
        // must be at least that long, or the array size becomes negative and an exception is
        // thrown.
        if (((data[1] >> 6) & 1) != 1) {
            messageId = parseMessageId(data);
        } else {
            messageId = 0;
            startOfData = 6;
        }

        this.data = new byte[data.length - startOfData];
        System.arraycopy(data, startOfData, this.data, 0, this.data.length);
    }

    /**
     * Constructor creates frame from already known parameters.
     */
    public CanFrame(CanBus canBusId, int messageId, byte[] data) {
        this.canBusId = canBusId;
        this.messageId = messageId;
        this.data = data;
    }

    public CanBus getCanBusId() {
        return canBusId;
    }

    public byte[] getData() {
        return data;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * Method converts message ID to hex string.
     *
     * @return string representation of CAN-bus frame message ID.
     */
    public String getMessageIdHex() {
        return String.format("%02X", messageId);
    }

    /**
     * Method constructs string representation of decoded CAN-bus frame data.
     *
     * @return string representation of CAN-bus frame data.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("{ canBusId: %s; messageId: %s; data.length: %d }", canBusId, messageId, data.length);
    }

    /**
     * Method encodes provided parameters into raw CAN-frame packet.
     *
     * @param canBusId  - CAN bus ID: MS or LS;
     * @param messageId - CAN packet message ID;
     * @param dataLen   - CAN packet data length (0 to 8). If data is longer, it will be truncated;
     * @param data      - CAN packet data.
     * @return encoded CAN-frame data, or empty array if parameters are invalid.
     */
    public static byte[] encode(CanBus canBusId, int messageId, byte dataLen, byte[] data) {
        // The ordinal is written as the bus number, so MS must stay ordinal 0 and LS ordinal 1 to
        // match the decoding constructor.
        byte bus = (byte) canBusId.ordinal();
        if (dataLen > 8 || !(bus == 1 || bus == 0)) {
            return new byte[0];
        }

        byte[] rawData = new byte[6 + dataLen];
        // The high bit marks an outgoing command packet; the bus number goes into bits 4 to 6.
        rawData[0] = (byte) (0x80 | (bus << 4));
        rawData[1] = 0x00;
        rawData[2] = 0x00;
        rawData[3] = dataLen;
        // The message ID is stored little-endian. For example, 0x2C1 becomes 0xC1, 0x02. Bits
        // above 16 are dropped.
        rawData[4] = (byte) messageId;
        rawData[5] = (byte) ((messageId >> 8) & 0xff);

        // Data shorter than dataLen leaves the remaining bytes zero; longer data is cut at
        // dataLen.
        for (int i = 0; i < data.length && i < dataLen; i++) {
            rawData[6 + i] = data[i];
        }

        return rawData;
    }

    /**
     * Method combines message ID out of bytes 2 (low) and 3 (high).
     *
     * @param data - CAN-bus frame data which must be decoded.
     * @return CAN packet message ID.
     */
    private int parseMessageId(byte[] data) {
        // The masks stop sign extension. For example, bytes 0xC1 and 0x02 give 0x2C1.
        return ((data[3] << 8) & 0xff00) | (data[2] & 0xff);
    }
}
