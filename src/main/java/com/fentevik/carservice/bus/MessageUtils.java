package com.fentevik.carservice.bus;

import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Set of static utility methods for decoding messages
 */
public class MessageUtils {

    private static final Logger log = new Logger(MessageUtils.class);

    /**
     * Decodes message data to a string.
     * Characters are read in pairs of bytes; escape sequences (0x1B ... 'm') are skipped.
     *
     * @param data input data
     * @param offset offset
     * @param length length
     * @return decoded string
     */
    public static String decodeString(byte[] data, int offset, int length) {

        log.start("stringDecode", "data.length: ", data.length,
                ", offset: ", offset, ", length: ", length);

        StringBuilder resultStringBuilder = new StringBuilder();

        boolean firstByteHeld = false;
        boolean isDoubleByte = false;
        boolean inEscapeSequence = false;
        byte firstByte = 0;

        // Clamps length so the loop stops at the end of data. An offset past the end leaves length
        // negative, and the loop then runs zero times.
        if (length + offset > data.length) {
            length = data.length - offset;
        }

        for (int i = offset; i < (length + offset); i++) {

            // An 0x1B byte starts an escape sequence. Every byte up to and including the next 0x6D
            // is skipped and produces no character.
            if (data[i] == 27) inEscapeSequence = true; // 27 = 0x1B
            if (!inEscapeSequence) {
                // Outside escape sequences, bytes are read in pairs: the first is held in
                // firstByte and the second produces one character. With an odd byte count, the
                // last byte is held but never appended.
                if (firstByteHeld) {
                    if (!isDoubleByte) {
                        // Not double byte
                        if (!(data[i] < 0 && data[i] > -66)) {
                            resultStringBuilder.append((char) data[i]);
                        } else {
                            // shift negative bytes into the Cyrillic range
                            resultStringBuilder.append((char) (data[i] + 1104));
                        }
                    } else {
                        // combine high and low byte into one character
                        resultStringBuilder.append((char) ((firstByte << 8) | (data[i] & 255)));
                    }
                    firstByteHeld = false;
                } else {
                    firstByte = data[i];
                    isDoubleByte = firstByte != 0;
                    firstByteHeld = true;
                }
            }
            if (inEscapeSequence) {
                // Ending an escape sequence resets pairing, so the next byte always starts a new
                // pair.
                if (data[i] == 109) { // 109 = 0x6D
                    inEscapeSequence = false;
                    isDoubleByte = false;
                    firstByteHeld = false;
                }
            }

        }

        String result = resultStringBuilder.toString();
        log.end("result.length: ", result.length());
        return result;
    }

    /**
     * Logs the unknown block details to logger
     *
     * @param data data block
     * @param id CAN id
     * @param blockId block id
     */
    public static void unknownBlock(byte[] data, int id, int blockId) {
        // Both ids are printed as hex with at least two digits.
        log.start(LogLevel.DEBUG, "unknownBlock", String.format("CANId: %02X, Block ID: %02X", id, blockId));
        log.warn("Block data:",HexUtils.toHex(data));
        log.warn("Decoded string: ", decodeString(data, 0, data.length));
        log.end(LogLevel.DEBUG);
    }

    /**
     * Finds byte index of the highest bit
     *
     * @param source source byte
     * @return index of highest bit
     */
    public static byte highestBitIndex(byte source) {

        log.start("bitToByte", "source: " + String.format("%02X", source));

        int index = 0;
        // Returns the 1-based position of the highest set bit, e.g. 0x01 gives 1 and 0x80 gives 8.
        // Zero input gives 0.
        while (source != 0) {
            // unsigned shift so that negative bytes also reach zero
            source = (byte) ((source & 0xFF) >>> 1);
            index++;
        }

        byte result = (byte) index;

        log.end("result: " +  String.format("%02X", result));
        return result;
    }

    /**
     * Verify whether CAN packet beginning matches the given identifier bytes
     *
     * @param recData Data of the captured CAN packet
     * @param origin Expected first byte of the packet
     * @param target Expected second byte of the packet
     * @return True if beginning of the packet matches the identifier, false otherwise
     */
    static boolean verifyMessageId(byte[] recData, byte origin, byte target){

        log.start("verifyMessageId", "firstByte: " +  String.format("%02X", origin) +
                ", secondByte: " + String.format("%02X", target));

        // Packets shorter than two bytes never match.
        if (recData.length < 2){
            log.end(LogLevel.DEBUG, "Data length < 2 - returning false");
            return false;
        }

        if (recData[0] == origin && recData[1] == target){
            log.end("ID OK - returning true");
            return true;
        } else {
            log.end(LogLevel.DEBUG, "ID not OK - returning false");
            return false;
        }
    }
}
