/*
 * Parses display-menu messages from the bus, logging their contents and forwarding dialog data to
 * the DialogManager singleton. MS_6C7 splits its payload into typed blocks and routes each one to
 * a block parser. Most block parsers walk a list of items, each made of a few id bytes, a length
 * byte and a name of two bytes per character, and only build log text. The dialog parser and the
 * sub-block parser also update DialogManager. MS_2C7 picks button updates out of responses, and
 * MS_2E7 only logs.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.DialogManager;
import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.Logger;

public class MenuMessageParser {
    private static final Logger log = new Logger(MenuMessageParser.class);

    public static void MS_2C7(final byte[] data) {
        log.start("MS_2C7");
        // Empty responses and responses whose first byte is 0x30 are ignored entirely.
        if (data.length > 0 && data[0] != 0x30) {
            log.verbose("DIS to Bluetooth response:\n", HexUtils.toHex(data));
            // Requires at least six bytes so that data[4] and data[5], the values passed to
            // updateDialogButton, exist; bytes 1 and 2 must also be 0x07 and 0xA0.
            if (data.length > 5 && data[1] == 0x07 && data[2] == (byte) 0xA0) {
                DialogManager.getInstance().updateDialogButton(data[4], data[5]);
            }
        }

        log.end();
    }

    public static void MS_2E7(final byte[] data) {
        log.start("MS_2E7");
        log.verbose("DIS to Bluetooth message:\n", HexUtils.toHex(data));
        log.end();
    }

    public static void MS_6C7(final byte[] data) {
        log.start("MS_6C7");

        int i = 0, block;

        // Each block is one id byte, a big-endian two-byte size, and that many payload bytes; e.g.
        // 10 00 02 AA BB is block 0x10 with payload AA BB, and the next block starts at index 5.
        while (i + 3 < data.length) {
            log.verbose("iteration: ", i);
            block = data[i] & 0xFF;
            int blockSize = (((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF));
            log.verbose(String.format("block: %02X", block));
            log.verbose("blockSize: ", blockSize);

            // A block whose declared size runs past the end is not dispatched, and because i then
            // moves beyond data.length, the loop also ends.
            if (data.length >= i + 3 + blockSize) {
                byte[] blockData = new byte[blockSize];
                // Copies the payload so each block parser can index from zero.
                System.arraycopy(data, i + 3, blockData, 0, blockSize);

                switch (block) {
                    case 0x10:
                        parseMenuItems(blockData);
                        break;
                    case 0x11:
                        parseLeftMenuItems(blockData);
                        break;
                    case 0x12:
                        parseRightMenuItems(blockData);
                        break;
                    case 0x13:
                        parseWideHeaderMenu(blockData);
                        break;
                    case 0x14:
                        parseDialogItems(blockData);
                        break;
                    // Both ids share one parser, which uses the id only for its log line.
                    case 0x40:
                    case 0xC0:
                        parseBlocks(blockData, block);
                        break;
                    case 0x31:
                        parseRightMenuDialog(blockData);
                        break;
                    default:
                        MessageUtils.unknownBlock(blockData, 0x6C7, block);
                        break;
                }
            }

            // Advances past the header and the declared size whether or not the block was
            // dispatched.
            i += blockSize + 3;
        }

        log.end();
    }

    /**
     * Returns the bytes taken by a length byte and its name: two bytes per character plus the
     * length byte itself, e.g. a length of 4 gives 9. An index past the end gives 1, so callers'
     * loops still move forward and then stop.
     */
    private static int itemStep(final byte[] data, int index) {
        return index < data.length ? (data[index] & 0xFF) * 2 + 1 : 1;
    }

    private static void parseMenuItems(final byte[] data) {
        log.start("MS_6C7_10");
        log.verbose("Menu items:\n", HexUtils.toHex(data));
        if (data.length > 4) {
            StringBuilder sb = new StringBuilder("Left menu items:\n");
            boolean canParse;

            sb.append(String.format("Header : %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4]));
            int i;
            // Items start after a five-byte header. The body adds 3 for the item bytes and
            // itemStep adds the length byte and the name, so an item with a 4-character name spans
            // 12 bytes.
            for (i = 5; i < data.length; i += itemStep(data, i)) {
                canParse = true;
                if (i + 2 < data.length) {
                    sb.append(String.format("%02X %02X %02X - ", data[i], data[i + 1], data[i + 2]));
                } else {
                    canParse = false;
                    sb.append("i (").append(i).append(") + 2 >= data.length (").append(data.length).append(")!\n");
                }

                // skip the three item bytes; i now points at the name length
                i += 3;
                if (canParse) {
                    // The name is decoded only if its length byte is positive and the whole name
                    // fits within data; otherwise a diagnostic line is logged instead.
                    if (i < data.length && data[i] > 0 && i + 1 + data[i] * 2 <= data.length) {
                        String itemName = MessageUtils.decodeString(data, i + 1, data[i] * 2);
                        sb.append(itemName).append("\n");
                    } else {
                        sb.append("i (").append(i).append(") >= data.length (").append(data.length).append(") or data[i] (")
                                .append(i < data.length ? String.valueOf(data[i]) : "-").append(") < 0!\n");
                    }
                }
            }

            log.verbose(sb.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 4!");
        }

        log.end();
    }

    private static void parseLeftMenuItems(final byte[] data) {
        log.start("MS_6C7_11");
        log.verbose("Menu items:\n", HexUtils.toHex(data));
        // Uses the same five-byte header, item layout and checks as parseMenuItems, and likewise
        // only produces log text.
        if (data.length > 4) {
            StringBuilder sb = new StringBuilder("Left menu items:\n");
            boolean canParse;

            sb.append(String.format("Header : %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4]));
            int i;
            for (i = 5; i < data.length; i += itemStep(data, i)) {
                canParse = true;
                if (i + 2 < data.length) {
                    sb.append(String.format("%02X %02X %02X - ", data[i], data[i + 1], data[i + 2]));
                } else {
                    canParse = false;
                    sb.append("i (").append(i).append(") + 2 >= data.length (").append(data.length).append(")!\n");
                }

                i += 3;
                if (canParse) {
                    if (i < data.length && data[i] > 0 && i + 1 + data[i] * 2 <= data.length) {
                        String itemName = MessageUtils.decodeString(data, i + 1, data[i] * 2);
                        sb.append(itemName).append("\n");
                    } else {
                        sb.append("i (").append(i).append(") >= data.length (").append(data.length).append(") or data[i] (")
                                .append(i < data.length ? String.valueOf(data[i]) : "-").append(") < 0!\n");
                    }
                }
            }

            log.verbose(sb.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 4!");
        }

        log.end();
    }

    private static void parseRightMenuItems(final byte[] data) {
        log.start("MS_6C7_12");
        log.verbose("Menu item description:\n", HexUtils.toHex(data));
        // The header here is eight bytes, so items start at index 8.
        if (data.length > 7) {
            StringBuilder sb = new StringBuilder("Menu right items:\n");
            sb.append(String.format("Header : %02X %02X %02X %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]));
            int i;
            MessageUtils.highestBitIndex(data[2]);

            boolean canParse;
            for (i = 8; i < data.length; i += itemStep(data, i)) {
                canParse = true;
                if (i + 2 < data.length) {
                    sb.append(String.format("%02X %02X %02X - ", data[i], data[i + 1], data[i + 2]));
                } else {
                    canParse = false;
                    sb.append("i (").append(i).append(") + 2 < data.length (").append(data.length).append(")!\n");
                }

                i += 3;
                // When the item bytes are complete but the name fails the length or bounds check,
                // nothing is appended for that name.
                if (canParse) {
                    if (i < data.length && data[i] > 0 && i + 1 + data[i] * 2 <= data.length) {
                        String itemName = MessageUtils.decodeString(data, i + 1, data[i] * 2);
                        sb.append(itemName).append("\n");
                    }
                } else {
                    sb.append("i (").append(i).append(") >= data.length (").append(data.length).append(") or data[i] (")
                            .append(i < data.length ? String.valueOf(data[i]) : "-").append(") < 0!\n");
                }
            }

            log.verbose(sb.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 7! Data:");
            for (int i = 0; i < data.length; i++) {
                log.warn(String.format("%02X", data[i]));
            }
        }

        log.end();
    }

    private static void parseWideHeaderMenu(final byte[] data) {
        log.start("MS_6C7_13");
        log.verbose("Menu items:\n", HexUtils.toHex(data));
        // Has an eight-byte header like parseRightMenuItems; items are parsed the same way and
        // only logged.
        if (data.length > 7) {
            StringBuilder sb = new StringBuilder("Left menu items:\n");

            sb.append(String.format("Header : %02X %02X %02X %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4], data[5],
                    data[6], data[7]));

            boolean canParse;
            int i;
            for (i = 8; i < data.length; i += itemStep(data, i)) {
                canParse = true;
                if (i + 2 < data.length) {
                    sb.append(String.format("%02X %02X %02X - ", data[i], data[i + 1], data[i + 2]));
                } else {
                    canParse = false;
                    sb.append("i (").append(i).append(") + 2 >= data.length (").append(data.length).append(")!\n");
                }

                i += 3;
                if (canParse) {
                    if (i < data.length && data[i] > 0 && i + 1 + data[i] * 2 <= data.length) {
                        String itemName = MessageUtils.decodeString(data, i + 1, data[i] * 2);
                        sb.append(itemName).append("\n");

                    } else {
                        sb.append("i (").append(i).append(") >= data.length (").append(data.length).append(") or data[i] (")
                                .append(i < data.length ? String.valueOf(data[i]) : "-").append(") < 0!\n");
                    }
                }
            }

            log.verbose(sb.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 7!");
        }

        log.end();
    }

    private static void parseDialogItems(final byte[] data) {
        log.start("MS_6C7_14");
        log.verbose("Incoming call dialog:\n", HexUtils.toHex(data));
        // The header is four bytes, and byte 3 names the item whose button is updated below.
        if (data.length > 4) {
            StringBuilder sb = new StringBuilder("Dialog items:\n");

            sb.append(String.format("Header : %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3]));
            // Resets the dialog before any items are added, and updateCallDialog runs after the
            // loop, so the order of init, add items, then update must be kept.
            DialogManager.getInstance().initDialog();
            int i;

            for (i = 4; i < data.length; i += itemStep(data, i)) {
                byte itemNumber, itemFlag, itemType;
                // When the three item bytes are truncated, i + 3 reaches past the end, so the name
                // check below fails and no zeroed item is ever added.
                if (i + 2 < data.length) {
                    itemNumber = data[i];
                    // addDialogItem receives these swapped: itemFlag holds data[i + 2] and itemType
                    // holds data[i + 1].
                    itemFlag = data[i + 2];
                    itemType = data[i + 1];
                    sb.append(String.format("%02X %02X %02X - ", itemNumber, itemFlag, itemType));
                } else {
                    itemType = 0;
                    itemFlag = 0;
                    itemNumber = 0;

                    sb.append("i (").append(i).append(") + 2 < data.length (").append(data.length).append(")!\n");
                }

                i += 3;
                if (i < data.length && data[i] > 0 && i + 1 + data[i] * 2 <= data.length) {
                    String itemName = MessageUtils.decodeString(data, i + 1, data[i] * 2);
                    sb.append(itemName).append("\n");
                    DialogManager.getInstance().addDialogItem(itemNumber, itemFlag, itemType, itemName);
                    // The item whose number matches header byte 3 also gets updateDialogButton,
                    // with 0 as the second value.
                    if (itemNumber == data[3]) {
                        DialogManager.getInstance().updateDialogButton(itemNumber, (byte) 0x00);
                    }
                } else {
                    sb.append("i (").append(i).append(") >= data.length (").append(data.length).append(") or data[i] (")
                            .append(i < data.length ? String.valueOf(data[i]) : "-").append(") < 0!\n");
                }
            }

            // Runs even when no item was added.
            DialogManager.getInstance().updateCallDialog();

            log.verbose(sb.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 4!");
        }

        log.end();
    }

    private static void parseRightMenuDialog(final byte[] data) {
        log.start("MS_6C7_31");
        log.verbose("Menu right items:\n", HexUtils.toHex(data));
        if (data.length > 4) {
            StringBuilder sb = new StringBuilder("Dialog items:\n");

            sb.append(String.format("Header : %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3]));
            int i;

            boolean canParse;
            // each item: two id bytes, a name length byte, then the name
            for (i = 4; i < data.length; i += itemStep(data, i + 2) + 2) {
                canParse = true;
                if (i + 2 < data.length) {
                    sb.append(String.format("%02X %02X - ", data[i], data[i + 1]));
                } else {
                    canParse = false;
                    sb.append("i (").append(i).append(") + 2 < data.length (").append(data.length).append(")!\n");
                }

                // The name length is read at i + 2 and the name starts at i + 3; it is decoded
                // only when the length is positive and the name lies fully inside data.
                if (canParse && i + 2 < data.length && data[i + 2] > 0 && i + 3 + data[i + 2] * 2 <= data.length) {
                    String itemName = MessageUtils.decodeString(data, i + 3, data[i + 2] * 2);
                    sb.append(itemName).append("\n");
                } else {
                    sb.append("i (").append(i + 2).append(") >= data.length (").append(data.length).append(") or data[i] (")
                            .append(i + 2 < data.length ? String.valueOf(data[i + 2]) : "-").append(") < 0!\n");
                }
            }

            log.verbose(sb.toString());
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 4!");
        }

        log.end();
    }

    private static void parseBlocks(final byte[] data, int id) {
        log.start("MS_6C7_C0_40", String.format("id: %02X", id));
        log.verbose("Block data: ", HexUtils.toHex(data));

        // Byte 0 is skipped, so sub-blocks start at index 1.
        int i = 1, length;

        // Each sub-block is an id byte, a character count, and count * 2 bytes of text; e.g. 02 03
        // followed by six bytes sets the operator name and moves i forward by 8.
        while (i + 2 <= data.length) {
            log.verbose("iteration: ", i);

            int subBlockId = data[i] & 0xFF;
            length = (data[i + 1] & 0xFF) * 2;
            log.verbose(String.format("subBlockId: %02X; length: %02X", subBlockId, length));

            // A sub-block that overruns the data is skipped, and i then passes the end, so the
            // loop stops.
            if (data.length >= i + 2 + length) {
                String str = MessageUtils.decodeString(data, i + 2, length);

                switch (subBlockId) {
                    case 0x02:
                        // Only sub-block 0x02 is acted on; other ids are just logged.
                        DialogManager.getInstance().setOperatorName(str);
                        break;
                    default:
                        log.verbose(String.format("unrecognized subBlockId: %02X", subBlockId));
                        log.verbose("str: ", str);
                        break;
                }
            }

            i += length + 2;
        }

        log.end();
    }
}
