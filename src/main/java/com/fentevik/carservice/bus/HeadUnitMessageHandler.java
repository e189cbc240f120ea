/*
 * Decodes frames exchanged with the head unit and stores the results in the EhuStateManager
 * singleton. MS_6C1 carries a sequence of blocks. It copies each complete block's payload into its
 * own array and dispatches on the block id: icon states go to handleIcons, text lines to
 * processSubBlocks, logging-only blocks to showInfoDialog or the dump helpers, and the rest to
 * MessageUtils.unknownBlock. MS_501 acts only on a power byte of zero, and MS_2E1 only logs.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.EhuStateManager;
import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

@SuppressWarnings("unused")
public class HeadUnitMessageHandler {

    private static final Logger log = new Logger(HeadUnitMessageHandler.class);

    public static void MS_2E1(byte[] data) {
        log.start("MS_2E1");
        log.verbose("DIS to EHU message:\n", HexUtils.toHex(data));
        log.end();
    }

    public static void MS_501(byte[] data) {
        log.start("MS_501");
        if (data.length < 5) {
            log.end(LogLevel.WARN, "data.length: ", data.length, " < 2 - returning");
            return;
        }
        log.verbose(String.format("New EHU Power byte: %02X", data[4]));
        // Only a zero in byte 4 is acted on, by calling ehuOff. Other values are logged and leave
        // state as it is.
        if (data[4] == 0x00) { //media off detected
            EhuStateManager.getInstance().ehuOff();
        }
        log.end();
    }

    public static void MS_6C1(byte[] data) {
        log.start("MS_6C1");
        // each block: id byte, 2-byte size, then the payload
        for (int i = 0; i+3 < data.length;) {
            log.verbose("iteration: ", i);
            int block = (data[i] & 0xFF);
            // The size is big-endian over bytes i+1 and i+2, masked to stay unsigned: 01 02 gives
            // 258.
            int blockSize = ((data[i+1] & 0xFF)<<8) | (data[i+2] & 0xFF);
            log.verbose(String.format("block: %02X", block));
            log.verbose("blockSize: ", blockSize);
            // A block whose payload runs past the end is skipped, but i still advances past it,
            // which ends the loop. Example: 14 00 02 AA BB is block 0x14 with payload AA BB, and
            // the next block starts at i = 5.
            if (data.length >= i + blockSize + 3) {
                byte[] blockData = new byte[blockSize];
                System.arraycopy(data, i+3, blockData, 0, blockSize);
                switch (block) {
                    case 0x14:
                        showInfoDialog(blockData);
                        break;
                    case 0x41:
                        dumpBlock41(blockData);
                        break;
                    case 0x50:
                        handleIcons(blockData);
                        break;
                    // Both text block ids share one parser, which uses the id to choose where
                    // sub-block 0x10 goes.
                    case 0x40: case 0xC0:
                        processSubBlocks(blockData, block);
                        break;
                    case 0xA0:
                        dumpBlockA0(blockData);
                        break;
                    default:
                        MessageUtils.unknownBlock(blockData, 0x6C1, block);
                        break;
                }
            }
            i += (blockSize + 3);
        }
        log.end();
    }

    /**
     * Walks sub-blocks from byte 1 onward, so byte 0 of the block is never read. Each sub-block is
     * an id byte and a character count, followed by two payload bytes per character, which
     * MessageUtils.decodeString turns into text. Example: 90 03 followed by six bytes is a
     * three-character string stored as sub text, and the next sub-block starts eight bytes after
     * the id.
     */
    private static void processSubBlocks(byte[] data, int mainId) {
        log.start("MS_6C1_C0_40", String.format("id: %02X", mainId));
        for (int subId, subBlockLength, i = 1; i+2 <= data.length;) {
            log.verbose("iteration: ", i);
            subId = (data[i] & 0xFF);
            subBlockLength = 2 * (data[i+1] & 0xFF);
            log.verbose(String.format("subBlockId: %02X", subId));
            log.verbose("subBlockLength: ", subBlockLength);
            if (data.length >= i + subBlockLength + 2) {
                String str = MessageUtils.decodeString(data, i + 2, subBlockLength);
                log.verbose("decoded string: ", str);
                switch (subId) {
                    case 0x10:
                        // Sub-block 0x10 becomes main text inside block 0xC0 and additional text
                        // inside block 0x40.
                        if (mainId == 0x40) {
                            EhuStateManager.getInstance().setEhuAddText(str);
                        } else if (mainId == 0xC0) {
                            EhuStateManager.getInstance().setEhuMainText(str);
                        }
                        break;
                    case 0x90:
                        EhuStateManager.getInstance().setEhuSubText(str);
                        break;
                    case 0xB0:
                        EhuStateManager.getInstance().setEhuMenuText(str);
                        break;
                    default:
                        byte[] subBlockData = new byte[subBlockLength];
                        System.arraycopy(data, i + 2, subBlockData, 0, subBlockLength);
                        log.warn(String.format("unrecognized subBlockId: %02X", subId));
                        log.warn("subBlock data: ", HexUtils.toHex(subBlockData), "; str: ", str);
                        break;
                }
            }
            // A truncated sub-block is skipped, yet i still moves past the end, which ends the
            // loop.
            i += (2 + subBlockLength);
        }
        log.end();
    }

    private static void dumpBlock41(byte[] data) {
        log.start(LogLevel.DEBUG, "MS_6C1_41");
        log.debug("Block data:", HexUtils.toHex(data));
        log.end(LogLevel.DEBUG);
    }

    /**
     * Reads items from byte 1 onward. An id with bit 7 set is a two-byte item: id, then value. Any
     * other id is a three-byte item: id, mask, values, where each mask bit says whether the
     * matching value bit is applied. Example: 01 03 01 sets AS on, sets RDS off and leaves REG
     * unchanged.
     */
    private static void handleIcons(byte[] data) {
        log.start("MS_6C1_50");
        for (int i=1; i < data.length;){
            log.verbose("iteration: ", i);
            log.verbose(String.format("icon id is: %02X", data[i]));
            // A high-bit id with no value byte after it falls to the next test, which also fails,
            // so the loop stops.
            if ((data[i] & (1 << 7)) != 0 & (data.length > (i + 1))) {
                switch (data[i]) {
                    // The cases are cast to byte because data[i] is signed, so 0x80 compares as
                    // -128.
                    case (byte) 0x80:
                        EhuStateManager.getInstance().setIconsTpState(data[i + 1]);
                        break;
                    case (byte) 0x83:
                        EhuStateManager.getInstance().setIconsRdmState(data[i + 1] != 0);
                        break;
                    default:
                        log.warn(String.format("unrecognized icon id: %02X; value: %02X", data[i], data[i + 1]));
                        break;
                }
                i += 2;
            } else if (data.length > (i + 2)) {
                switch (data[i]) {
                    case 0x01:
                        if ((data[i + 1] & 0x01) > 0) {
                            EhuStateManager.getInstance().setIconsAsState((data[i + 2] & 0x01) > 0);
                        }
                        if ((data[i + 1] & 0x02) > 0) {
                            EhuStateManager.getInstance().setIconsRdsState((data[i + 2] & 0x02) > 0);
                        }
                        if ((data[i + 1] & 0x04) > 0) {
                            EhuStateManager.getInstance().setIconsRegState((data[i + 2] & 0x04) > 0);
                        }
                        break;
                    case 0x02:
                        if ((data[i + 1] & 0x01) > 0) {
                            EhuStateManager.getInstance().setIconsCdInState((data[i + 2] & 0x01) > 0);
                        }
                        break;
                    case 0x03:
                        if ((data[i + 1] & 0x01) > 0) {
                            EhuStateManager.getInstance().setIconsMp3State((data[i + 2] & 0x01) > 0);
                        }
                        break;
                    default:
                        log.warn(String.format("Unrecognized icon id: %02X; value: %02X %02X", data[i], data[i + 1], data[i + 2]));
                        break;
                }
                i += 3;
            } else {
                break;
            }
        }
        log.end();
    }

    private static void dumpBlockA0(byte[] data) {
        log.start(LogLevel.DEBUG, "MS_6C1_A0");
        log.debug("Block data:", HexUtils.toHex(data));
        log.end(LogLevel.DEBUG);
    }

    /**
     * Builds log text only and changes no state. After a four-byte header, each item is three
     * bytes, then a length byte counting two-byte characters, then the text. The index moves by
     * three, then by the text length plus one. Problems are written into the text rather than
     * thrown, and the loop stops once the index passes the end.
     */
    private static void showInfoDialog(byte[] data) {
        log.start("MS_6C1_14");
        log.verbose("EHU Info dialog:\n", HexUtils.toHex(data));
        if (data.length > 4) {
            StringBuilder msg = new StringBuilder("Dialog items:\n");
            msg.append(String.format("Header : %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3]));
            for (int  i = 4; i < data.length;) {
                if (i + 2 < data.length) {
                    msg.append(String.format("%02X %02X %02X - ", data[i], data[i + 1], data[i + 2]));
                } else {
                    msg.append("i (").append(i).append(") + 2 < data.length (").append(data.length).append(")!\n");
                }
                i += 3;
                if (i >= data.length) {
                    msg.append("i (").append(i).append(") >= data.length (").append(data.length).append(")!\n");
                    break;
                }
                int itemLength = (data[i] & 0xFF) * 2;
                if (itemLength > 0 && i + 1 + itemLength <= data.length) {
                    msg.append(MessageUtils.decodeString(data, i + 1, itemLength));
                    msg.append("\n");
                } else {
                    msg.append("i (").append(i).append("), data.length (").append(data.length).append(") or data[i] (").append((int) data[i]).append(") out of range!\n");
                }
                i += itemLength + 1;
            }
            log.verbose(msg.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 4!");
        }
        log.end();
    }
}
