/*
 * Decodes climate-unit bus payloads into calls on the shared ClimateMenu and ClimateState
 * instances. MS_2C8 handles menu events coming back from the display side, and MS_6C8 splits its
 * payload into blocks of an id byte, a two-byte big-endian length and the contents. Each block
 * goes to a private parser. The menu parsers depend on one another through ClimateMenu: block 0x10
 * calls initMenu and sets the last requested right submenu number to 1. Blocks 0x11, 0x12 and 0x13
 * are dropped until isMenuInited is true. Block 0x12 builds right items only when its left item
 * number equals that stored number, which MS_2C8's 0xBF event can also set.
 */
package com.fentevik.carservice.bus;

import com.fentevik.carservice.menu.ClimateMenu;
import com.fentevik.carservice.menu.ClimateState;
import com.fentevik.carservice.util.PanelType;
import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Keeps no state besides the logger: every handler is static and writes its results into
 * ClimateMenu.getInstance() and ClimateState.getInstance().
 */
public class ClimateMessages {

    private static final Logger log = new Logger(ClimateMessages.class);

    /**
     * Payloads whose first byte is 0x30 are passed over with only start and end logging. Otherwise
     * data[2] picks the event once the length check and verifyMessageId with 0x07 and 0x0A pass.
     * Only the click event (0x80) and the right-part request (0xBF) change menu state, and both do
     * so only after the menu has been inited.
     */
    public static void MS_2C8(byte[] data) {
        log.start("MS_2C8");
        if (data[0] != 0x30) {
            log.verbose("DIS to Climate response:\n", HexUtils.toHex(data));

            // More than 4 bytes are needed because the click and right-part cases read data[3] and
            // data[4], besides the switch on data[2].
            if (data.length > 4) {
                if (MessageUtils.verifyMessageId(data, (byte) 0x07, (byte) 0x0A)) {
                    switch (data[2]) {
                        case 0x00:
                            log.verbose("First request of Climate Menu - skipping message");
                            break;
                        case 0x06:
                            log.verbose("Menu close event - skipping message");
                            break;
                        // data[2] is a signed byte, so case values above 0x7F are cast to byte to
                        // match. For example, (byte) 0x80 is -128.
                        case (byte)0x80:
                            log.verbose("Menu item click event");
                            if (ClimateMenu.getInstance().isMenuInited()) {
                                log.verbose("Performing item click preparation");
                                // data[3] and data[4] go to prepareClickItem unchanged. The click
                                // is only prepared here and is not carried out.
                                ClimateMenu.getInstance().prepareClickItem(data[3], data[4]);
                            } else {
                                log.warn("Menu is not inited - skipping message");
                            }
                            break;
                        case (byte)0x90:
                            log.verbose("Menu close event 2 - skipping message");
                            break;
                        case (byte)0xBF:
                            log.verbose("Request for contents of the right part");
                            if (ClimateMenu.getInstance().isMenuInited()) {
                                log.verbose("Setting right part number");
                                // The stored number is what rightMenuItems compares with the
                                // highest bit index of a 0x12 block's data[2]. Setting it here
                                // chooses which next right-item block is accepted.
                                ClimateMenu.getInstance().setLastRequestedRightSubmenuNumber(MessageUtils.highestBitIndex(data[4]));
                            } else {
                                log.warn("Menu is not inited - skipping message");
                            }
                            break;
                        default:
                            log.warn("Unknown DIS to climate response: ", HexUtils.toHex(data));
                            break;
                    }
                } else {
                    log.warn("Wrong message ID received - skipping message");
                }
            } else {
                log.warn("data.length (", data.length, ") is less or equal to 4!");
            }
        }
        log.end();
    }

    /**
     * Called when message 0x6C8 received.
     * Main climate status and menu calling
     *
     * @param data Bytes to process
     */
    public static void MS_6C8(byte[] data) {
        log.start("MS_6C8");
        // The test (i + 3) < data.length needs the 3 header bytes plus at least one more byte.
        // Because of this, a final header with nothing after it is not read. Example: 10 00 02 AA
        // BB 50 00 01 CC gives block 0x10 with AA BB at i=0, then block 0x50 with CC at i=5, and
        // then i=9 ends the loop.
        for (int i = 0; (i + 3) < data.length; ) {
            log.verbose("iteration: ", i);

            // Masking with 0xFF turns the id into 0 to 255, so int cases such as 0xC0 match
            // without byte casts.
            int block = data[i]&0xFF;
            // Big-endian 16-bit size, with each byte masked so it is not sign-extended. Bytes 01
            // 80 give 384 and not a negative number.
            int blockSize = (((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF));
            log.verbose(String.format("block: %02X", block));
            log.verbose("blockSize: ", blockSize);

            // A block whose declared size runs past the end is not parsed. Its size is still added
            // to i, which then passes the end and stops the loop.
            if (data.length >= (i + 3 + blockSize)) {
                // Copying the contents lets every parser index its block from 0, not from its
                // offset in the whole payload.
                byte[] blockData = new byte[blockSize];
                System.arraycopy(data, i + 3, blockData, 0, blockSize);

                switch (block) {
                    case 0x10:
                        leftMenuItems(blockData);
                        break;
                    case 0x11:
                        menuCheckboxState(blockData);
                        break;
                    case 0x12:
                        rightMenuItems(blockData);
                        break;
                    case 0x13:
                        submenuState(blockData);
                        break;
                    case 0x14:
                        residualBlock(blockData);
                        break;
                    // Ids 0x40 and 0xC0 are parsed the same way as climate text fields.
                    case 0x40:
                    case 0xC0:
                        climateFields(blockData);
                        break;
                    case 0x50:
                        block50(blockData);
                        break;
                    default:
                        // Ids with no parser are handed to unknownBlock with the message id 0x6C8
                        // and the block id, for reporting.
                        MessageUtils.unknownBlock(blockData, 0x6C8, block);
                        break;
                }
            }
            // the next block starts after this block's 3 header bytes and its contents
            i += blockSize + 3;
        }
        log.end();
    }

    /**
     * Parse actual climate menu leftMenuItems
     *
     * @param data Bytes to parse
     */
    private static void leftMenuItems(byte[] data) {
        // The block has a 5-byte header and then entries from index 5. Each entry is item number,
        // menu type, state, a count byte n, and then 2n text bytes.
        log.start("MS_6C8_10");
        log.verbose("Menu items:\n", HexUtils.toHex(data));
        // The header bytes 0 to 4 are read in the log line below, so at least 5 bytes are
        // required.
        if (data.length > 4) {
            if (MessageUtils.verifyMessageId(data, (byte) 0x0A, (byte) 0x00)) {
                StringBuilder dataString = new StringBuilder();

                dataString.append("Left menu items:\n");
                dataString.append(String.format("Header : %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4]));

                byte mainItemNumber = 0;
                byte mainItemState = 0;
                byte mainMenuType = 0;

                // initMenu runs once for each accepted 0x10 block and before any addLeftItem call.
                // This is what makes isMenuInited pass in the other parsers.
                ClimateMenu.getInstance().initMenu();

                // An entry cut short leaves i past the end after its 3 bytes, which ends the loop.
                for (int i = 5; i < data.length; i += i < data.length ? 1 + (2 * data[i]) : 0) {
                    // Example stride: the entry at i=5 is 01 02 00 03 followed by 6 text bytes.
                    // The body moves i to 8, where the count is 3, and the loop step adds 1 + 2*3
                    // to reach 15.
                    boolean canParse;

                    if ((i + 2) < data.length) {
                        mainItemNumber = data[i];
                        mainMenuType = data[i + 1];
                        mainItemState = data[i + 2];
                        canParse = true;
                        dataString.append(String.format("%02X %02X %02X - ", mainItemNumber, mainMenuType, mainItemState));
                    } else {
                        canParse = false;
                        dataString.append("i (");
                        dataString.append(i);
                        dataString.append(") + 2 >= data.length (");
                        dataString.append(data.length);
                        dataString.append(")!\n");
                    }

                    // The triple is passed even when it could not be read whole. i then lies past
                    // the end, and the step adds 0, which ends the loop.
                    i += 3;

                    String str;
                    if (canParse) {
                        // Only a positive count byte yields an item. A zero count is logged and
                        // skipped, and the step still moves i past that count byte.
                        if ((i < data.length) && (data[i] > 0)) {
                            // The text starts just after the count byte and spans 2 * count bytes.
                            str = MessageUtils.decodeString(data, i + 1, 2 * data[i]);
                            dataString.append(str);
                            dataString.append("\n");
                            // The menu stores the translated text, while the raw decoded string is
                            // what gets logged.
                            ClimateMenu.getInstance().addLeftItem(mainItemNumber, mainMenuType, mainItemState, StringTranslator.translate(str));
                        } else {
                            dataString.append("i (");
                            dataString.append(i);
                            dataString.append(") >= data.length (");
                            dataString.append(data.length);
                            dataString.append(") or data[i] (");
                            dataString.append(i < data.length ? String.valueOf(data[i]) : "none");
                            dataString.append(") < 0!\n");
                        }
                    }
                }

                // After the left list is built, only a 0x12 block whose data[2] has highest bit
                // index 1 is accepted next. That is the branch that fills the fixed first submenu
                // and shows the menu.
                ClimateMenu.getInstance().setLastRequestedRightSubmenuNumber((byte) 1);
                log.verbose(dataString.toString());
            } else {
                log.warn("Wrong message ID received - skipping message\n");
            }
        } else {
            log.warn("data.length (", data.length, ") is less or equal to 4!");
        }
        log.end();
    }

    /**
     * Parse mainMenuCurrentState from climate menu
     *
     * @param data Bytes to parse
     */
    private static void menuCheckboxState(byte[] data) {
        // Sets the state of one left item. data[5] names the item and data[7] gives the new state.
        log.start("MS_6C8_11");
        log.verbose("Main menu chechbox state:\n", HexUtils.toHex(data));
        if (ClimateMenu.getInstance().isMenuInited()) {
            // Reads go up to data[7], so at least 8 bytes are required.
            if (data.length > 7) {
                if (MessageUtils.verifyMessageId(data, (byte) 0x0A, (byte) 0x00)) {
                    log.verbose("Setting item state");
                    ClimateMenu.getInstance().changeLeftItemState(data[5], data[7]);
                } else {
                    log.warn("Wrong message ID received - skipping message");
                }
            } else {
                log.warn("data.length (", data.length, ") is less or equal to 7!");
            }
        } else {
            log.warn("Menu is not inited - skipping message");
        }
        log.end();
    }

    /**
     * Parse possible climate submenu values from climate menu
     *
     * @param data Bytes to parse
     */
    private static void rightMenuItems(byte[] data) {
        // The block has an 8-byte header. data[2] identifies the left item through its highest set
        // bit, data[3] is the submenu id and data[4] is the submenu type. Entries start at index
        // 8. Left item 1 gets a fixed list and causes the menu to be shown. Any other left item
        // gets items decoded with text.
        log.start("MS_6C8_12");
        log.verbose("Menu right items:\n", HexUtils.toHex(data));
        // Right items need left items to exist first, so the block is dropped until a 0x10 block
        // has inited the menu.
        if (ClimateMenu.getInstance().isMenuInited()) {
            if (data.length > 7) {
                if (MessageUtils.verifyMessageId(data, (byte) 0x0A, (byte) 0x00)) {

                    int i;
                    byte mainMenuItem;
                    byte leftItemNumber;
                    byte subMenuType;
                    byte subMenuId;
                    byte mainMenuCurrentState = 0;
                    boolean canParse;

                    StringBuilder dataString = new StringBuilder();

                    dataString.append("Menu right items:\n");
                    dataString.append(String.format("Header : %02X %02X %02X %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]));

                    mainMenuItem = data[2];
                    subMenuId = data[3];
                    subMenuType = data[4];

                    i = 8;

                    leftItemNumber = MessageUtils.highestBitIndex(mainMenuItem);

                    // A block for a left item other than the last requested one is only logged.
                    // This keeps late or unrequested right lists from replacing the current one.
                    if (ClimateMenu.getInstance().getLastRequestedRightSubmenuNumber() == leftItemNumber) {
                        // When initRightItems returns false, nothing is added and the block is
                        // only logged.
                        if (ClimateMenu.getInstance().initRightItems(leftItemNumber, subMenuId, subMenuType)) {
                            if (leftItemNumber == 1) {
                                dataString.append("Here goes fake flow settings submenu\n");
                                // For left item 1, an item with number 5, type 0x80, state 0 and
                                // empty text goes in before any parsed entry.
                                ClimateMenu.getInstance().addRightItem((byte) 5, (byte) 0x80, (byte) 0, "");

                                // Entries have the same layout as left items, but their text is
                                // skipped and not decoded. The step adds 3, then 1 + 2 * count.
                                // Example: 0A 01 02 00 at index 8 moves i to 11, reads count 0 and
                                // lands on 12.
                                for (i = 8; i < data.length; i += 3, i += i < data.length ? 1 + (2 * data[i]) : 0) {
                                    if ((i + 2) < data.length) {
                                        int itemType;
                                        byte id;
                                        byte type;
                                        String id_str;

                                        id = data[i];
                                        type = data[i + 1];
                                        // A third byte of 0x02 gives item type 0x12, and any other
                                        // value gives 0x1A.
                                        if (data[i + 2] == 0x02) {
                                            itemType = 0x12;
                                        } else {
                                            itemType = 0x1A;
                                        }
                                        dataString.append(String.format("%02X %02X %02X\n", data[i], data[i + 1], data[i + 2]));
                                        // Only ids 0x0A, 0x0B and 0x0C become items, with fixed
                                        // translated labels. Other ids are logged only.
                                        switch (id) {
                                            case 0x0A:
                                                id_str = StringTranslator.translate("SPEC_CLIMATE_UP");
                                                ClimateMenu.getInstance().addRightItem(id, type, (byte) itemType, id_str);
                                                break;
                                            case 0x0B:
                                                id_str = StringTranslator.translate("SPEC_CLIMATE_CENTER");
                                                ClimateMenu.getInstance().addRightItem(id, type, (byte) itemType, id_str);
                                                break;
                                            case 0x0C:
                                                id_str = StringTranslator.translate("SPEC_CLIMATE_DOWN");
                                                ClimateMenu.getInstance().addRightItem(id, type, (byte) itemType, id_str);
                                                break;
                                        }
                                    } else {
                                        dataString.append("i (");
                                        dataString.append(i);
                                        dataString.append(") + 2 >= data.length (");
                                        dataString.append(data.length);
                                        dataString.append(")!\n");
                                    }
                                }

                                // The list is closed before the first left item is selected and
                                // the menu is shown. This is the only path in the class that calls
                                // showMenu.
                                ClimateMenu.getInstance().endRightItems();

                                ClimateMenu.getInstance().selectFirstLeftItem();

                                ClimateMenu.getInstance().showMenu();

                            } else {

                                // Same entry layout and stride as leftMenuItems. Here the decoded
                                // text becomes each right item's label.
                                for (i = 8; i < data.length; i += i < data.length ? 1 + (2 * data[i]) : 0) {
                                    if ((i + 2) < data.length) {
                                        mainMenuItem = data[i];
                                        subMenuId = data[i + 1];
                                        mainMenuCurrentState = data[i + 2];
                                        canParse = true;
                                        dataString.append(String.format("%02X %02X %02X - ", mainMenuItem, subMenuId, mainMenuCurrentState));
                                    } else {
                                        canParse = false;
                                        dataString.append("i (");
                                        dataString.append(i);
                                        dataString.append(") + 2 < data.length (");
                                        dataString.append(data.length);
                                        dataString.append(")!\n");
                                    }

                                    i += 3;

                                    String str;
                                    if (canParse) {
                                        if (i < data.length && data[i] > 0) {
                                            str = MessageUtils.decodeString(data, i + 1, 2 * data[i]);
                                            dataString.append(str);
                                            dataString.append("\n");
                                            ClimateMenu.getInstance().addRightItem(mainMenuItem, subMenuId, mainMenuCurrentState, StringTranslator.translate(str));

                                            // Right after an item numbered 0x04, the same fixed
                                            // item 5 with type 0x80 is inserted, so it sits
                                            // directly after that entry.
                                            if (mainMenuItem == 0x04) {
                                                ClimateMenu.getInstance().addRightItem((byte) 5, (byte) 0x80, (byte) 0, "");
                                            }
                                        } else {
                                            dataString.append("i (");
                                            dataString.append(i);
                                            dataString.append(") >= data.length (");
                                            dataString.append(data.length);
                                            dataString.append(") or data[i] (");
                                            dataString.append(i < data.length ? String.valueOf(data[i]) : "none");
                                            dataString.append(") < 0!\n");
                                        }
                                    }
                                }

                                // This branch closes the list but does not select or show
                                // anything.
                                ClimateMenu.getInstance().endRightItems();
                            }
                        } else {
                            dataString.append("Could not init right items - skipping message\n");
                        }
                    } else {
                        dataString.append(String.format("Last requested left item description (%02X) is not equal to current left item number (%02X) - skipping message\n",
                                ClimateMenu.getInstance().getLastRequestedRightSubmenuNumber(), leftItemNumber));
                    }

                    log.verbose(dataString.toString());

                } else {
                    log.warn("Wrong message ID received - skipping message\n");
                }
            } else {
                // Short payloads are dumped one byte per warning line.
                log.warn("data.length (", data.length, ") is less or equal to 7! Data:");
                for (int i = 0; i < data.length; i++) {
                    log.warn(String.format("%02X", data[i]));
                }
            }
        } else {
            log.warn("Menu is not inited - skipping message");
        }
        log.end();
    }

    /**
     * Parse currently selected item in left menu and its current state
     * Also if 0xFF value at data[7] - do not select opening right menu - used for selecting checkbox values
     *
     * @param data Bytes to parse
     */
    private static void submenuState(byte[] data) {
        // data[7] chooses the action. A value of 0xFF updates right item states in place. Any
        // other value opens the right menu for the left item given by the highest bit of data[2].
        log.start("MS_6C8_13");
        log.verbose("Submenu state:\n", HexUtils.toHex(data));
        if (ClimateMenu.getInstance().isMenuInited()) {
            if (data.length > 7) {
                if (MessageUtils.verifyMessageId(data, (byte) 0x0A, (byte) 0x00)) {
                    // data[7] is a signed byte, so 0xFF is compared as (byte) 0xFF, which is -1.
                    if (data[7] == (byte) 0xFF) {
                        StringBuilder dataString = new StringBuilder();

                        dataString.append("Setting right item state:\n");
                        dataString.append(String.format("Header : %02X %02X %02X %02X %02X %02X %02X %02X\n", data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]));

                        byte mainMenuCurrentState = 0;
                        byte mainMenuItem = 0;
                        // data[3] sets the entry width. Type 0x60 uses 6 bytes per entry, a state
                        // triple and then a triple that is only logged. Type 0x16 uses 3 bytes.
                        // Any other type moves through 3 bytes at a time and changes nothing.
                        byte mainMenuType = data[3];
                        boolean canParse;

                        int i = 8;

                        while (i < data.length) {
                            if ((i + 2) < data.length) {
                                mainMenuItem = data[i];
                                // data[i + 1] is only logged. The item number and the state come
                                // from the first and third bytes.
                                mainMenuCurrentState = data[i + 2];
                                canParse = true;
                                dataString.append(String.format("%02X %02X %02X", data[i], data[i + 1], data[i + 2]));
                            } else {
                                canParse = false;
                                dataString.append("i (");
                                dataString.append(i);
                                dataString.append(") + 2 >= data.length (");
                                dataString.append(data.length);
                                dataString.append(")!\n");
                            }

                            // i moves past the triple even when it was cut short, which sends i
                            // past the end and ends the while loop.
                            i += 3;

                            if (canParse) {
                                if (mainMenuType == 0x60) {
                                    // For type 0x60, the state is applied only if the trailing
                                    // triple fits. Example: 14 bytes, triple at 8 to 10, i becomes
                                    // 11, and 13 < 14 passes, so the change is applied and i
                                    // becomes 14.
                                    if ((i + 2) < data.length) {
                                        ClimateMenu.getInstance().changeRightItemState(MessageUtils.highestBitIndex(data[2]), mainMenuItem, mainMenuCurrentState);
                                        dataString.append(String.format(" %02X %02X %02X\n", data[i], data[i + 1], data[i + 2]));
                                    } else {
                                        dataString.append("i (");
                                        dataString.append(i);
                                        dataString.append(") + 2 >= data.length (");
                                        dataString.append(data.length);
                                        dataString.append(")!\n");
                                    }

                                    // The trailing triple is skipped whether or not it fit, so the
                                    // next entry starts 6 bytes after the previous one.
                                    i += 3;
                                } else if (mainMenuType == 0x16) {
                                    ClimateMenu.getInstance().changeRightItemState(MessageUtils.highestBitIndex(data[2]), mainMenuItem, mainMenuCurrentState);
                                }
                            }
                        }

                        log.verbose(dataString.toString());

                    } else {
                        log.verbose("Opening right menu");
                        // The left item number is found the same way as in rightMenuItems, from
                        // data[2]. data[7] is passed as the right item to open.
                        ClimateMenu.getInstance().enterRightMenu(MessageUtils.highestBitIndex(data[2]), data[7]);
                    }
                } else {
                    log.warn("Wrong message ID received - skipping message");
                }
            } else {
                log.warn("data.length (", data.length, ") is less or equal to 7!");
            }
        } else {
            log.warn("Menu is not inited - skipping message");
        }
        log.end();
    }

    /**
     * Show the climate residual pop-up
     *
     * @param data Bytes to parse
     */
    private static void residualBlock(byte[] data) {
        // The block contents are not read. Any 0x14 block shows the residual pop-up with empty
        // text.
        log.start("MS_6C8_14");
        ClimateState.getInstance().showClimatePopUp("", PanelType.CLIMATE_RESIDUAL);
        log.end();
    }

    /**
     * Log climate block 0x50.
     *
     * @param data Bytes to parse
     */
    private static void block50(byte[] data) {
        // Start and end are logged at DEBUG level, so this block shows only when debug logging is
        // on, unlike the verbose logging in the other parsers.
        log.start(LogLevel.DEBUG, "MS_6C8_50");
        log.debug("Climate block 50\n", HexUtils.toHex(data));
        log.end(LogLevel.DEBUG);
    }

    /**
     * Parse climate fields (just line on dis)
     *
     * @param data Bytes to parse
     */
    private static void climateFields(byte[] data) {
        // Byte 0 is skipped. Each sub-block after it is an id byte, a character count, and then
        // two bytes per character, high byte first. Example: 23 02 00 41 00 42 sets the flow text
        // to "AB".
        log.start("MS_6C8_C0_40");
        for (int i = 1; i < data.length; ) {
            log.verbose("iteration: ", i);

            // Both the id and the length byte must be present. Otherwise the rest is dropped.
            if ((i + 1) >= data.length) {
                log.warn("i (", i, ") + 1 >= data.length (", data.length, ") - skipping rest of message");
                break;
            }

            StringBuilder stringBuilder = new StringBuilder();
            // Masking lets ids at or above 0x80, such as 0xA3, match the int cases.
            int subBlockId = data[i++]&0xFF;
            int subBlockLength = data[i++]&0xFF;
            log.verbose(String.format("subBlockId: %02X, subBlockLength: %02X", subBlockId, subBlockLength));
            // The 2 * subBlockLength character bytes must fit inside the block, or the rest of the
            // message is dropped.
            if ((i + 2 * subBlockLength) > data.length) {
                log.warn("subBlockLength (", subBlockLength, ") exceeds data.length (", data.length, ") - skipping rest of message");
                break;
            }
            for (int j = 0; j < subBlockLength; j++) {
                // Java evaluates the left data[i++] first, so it is the high byte. Its sign bits
                // are dropped by the char cast. Example: 80 41 gives 0x8041.
                char currentChar = (char)(data[i++] << 8 | (data[i++] & 0xFF));
                stringBuilder.append(currentChar);
            }
            String str = stringBuilder.toString();
            log.verbose("str: ", str);
            switch (subBlockId) {
                case 0x01:
                    // Only the title needs the menu to be inited. It is translated and paired with
                    // a fixed icon string, while the status texts below are stored untranslated.
                    if (ClimateMenu.getInstance().isMenuInited()) {
                        ClimateMenu.getInstance().setTitle(StringTranslator.translate(str));
                        ClimateMenu.getInstance().setIcon("\uE050");
                    } else {
                        log.warn("Menu is not inited - skipping message");
                    }
                    break;
                case 0x23:
                    ClimateState.getInstance().setClimateFlowText(str);
                    break;
                case 0x24:
                    ClimateState.getInstance().setClimateDirText(str);
                    break;
                case 0x25:
                    ClimateState.getInstance().setClimateAcText(str);
                    break;
                case 0x26:
                    ClimateState.getInstance().setClimateTempText(str);
                    break;
                // Ids 0xA3 to 0xA5 show a pop-up with the decoded text, of the panel type that
                // matches the id.
                case 0xA3:
                    ClimateState.getInstance().showClimatePopUp(str, PanelType.CLIMATE_TEMPERATURE);
                    break;
                case 0xA4:
                    ClimateState.getInstance().showClimatePopUp(str, PanelType.CLIMATE_DIRECTION);
                    break;
                case 0xA5:
                    ClimateState.getInstance().showClimatePopUp(str, PanelType.CLIMATE_FAN_SPEED);
                    break;
                default:
                    log.warn(String.format("unrecognized field: %02X", subBlockId));
                    // The whole block is dumped, not only the unrecognized sub-block, and parsing
                    // continues with the next sub-block.
                    log.warn("Field data:\n", HexUtils.toHex(data));
                    break;
            }
        }
        log.end();
    }
}
