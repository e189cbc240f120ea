/*
 * Turns each queued CarButton into emulated CAN traffic, one button per operate call while
 * PeriodicTask loops. Indexes 0 to 20 are mapped to a button id by CarStateManager and sent on the
 * MS bus, using id 0x206 for 17 to 20 and 0x201 otherwise. They go out as press/hold frames then a
 * release, or as a single rotate frame for index 15. Indexes 21 to 23 send copies of the current
 * CIM state on the LS bus with id 0x175, with bytes 5 to 7 altered by buildCimFrame, followed by a
 * release built by getBaseFrame.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.util.CanBus;
import com.fentevik.carservice.util.CarButton;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

public final class ButtonEmulationTask extends CanMessageTask {

    private static final Logger logger = new Logger(ButtonEmulationTask.class);

	
    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CarButton carButton = QueueManager.getInstance().takeButtonsMessage();
        logger.start(LogLevel.DEBUG, "operate", "button: ", carButton); 
        final int idx = carButton.getButtonIndex();
        if (idx < 0 || idx > 23) {
            logger.end(LogLevel.WARN, "Wrong index: ", idx);
            return;
        }
        final byte id = CarStateManager.getInstance().buttonIndexToId(idx);
        // A returned 0x7f is read as no mapping for this index, and the button is skipped.
        if (id == (byte)0x7f) {
            logger.end(LogLevel.WARN, "Could not get buttonId by index: ", idx);
            return;
        }
       	logger.debug(String.format("Got button id from index: %02X", id));     
        
        if ((idx >= 0) && (idx <= 20)) {
        	logger.debug("Emulating ordinary button press/rotation"); 
        	int msgId = 0x201;
        	if ((idx == 17) || (idx == 18) || (idx == 19) || (idx == 20)) {
        		msgId = 0x206;
        	}
        	logger.debug("Got messageId: ", Integer.toHexString(msgId));
        	
        	final byte len = carButton.getPressLength();
        	if (idx != 15) { //not Opera rotating
        		logger.debug("This is a push-button press - emulating press, hold and release");
        		// The third byte counts up: a press length of 3 sends 01 id 00, 01 id 01, 01 id 02
        		// and then release 00 id 03. A length of zero or a negative byte such as 0xFF
        		// sends only the release.
        		for (byte i = 0; i < len; i++) {
        			logger.debug("Sending press/hold message for length: ", i);
        			byte[] data = new byte[] { 0x01, id, i };
        			CommandSender.sendCANMessage(CanBus.MS, msgId, 3, data, 10);
        		}
        		logger.debug("Sending release message");
        		byte[] data = new byte[] { 0x00, id, len };
        		CommandSender.sendCANMessage(CanBus.MS, msgId, 3, data, 10);
        	} else {
        		logger.debug("This is an Opera wheel rotation - sending rotate message");
        		byte[] data = new byte[] { 0x08, id, len };
				CommandSender.sendCANMessage(CanBus.MS, msgId, 3, data, 10);
        	}
        } else if ((idx >= 21) && (idx <= 23)) {
        	logger.debug("Emulating CIM module button press/rotation. Sending first press message"); 
        	 
        	byte[] frame = buildCimFrame(carButton);
        	CommandSender.sendCANMessage(CanBus.LS, 0x175, 8, frame, 10);

        	byte counts = (byte) carButton.getCount();
        	// A count of 2 gives 3 repeats after the first frame, 4 press frames in all; a count
        	// of 1 or less gives none.
        	int cycles = (counts - 1) * 3;
        	logger.debug("Repeating press message ", cycles, " times");
        	for (int i = 0; i < cycles; i++) {
    			byte[] curFrame = buildCimFrame(carButton);
    			CommandSender.sendCANMessage(CanBus.LS, 0x175, 8, curFrame, 10);
    		}
        	
        	logger.debug("Sending release message"); 
            byte[] release = getBaseFrame();
            CommandSender.sendCANMessage(CanBus.LS, 0x175, 8, release, 10);
        }    
        logger.end(LogLevel.DEBUG);
    }
    
    /**
     * Builds the release frame: the CIM state with bytes 5 to 7 zeroed, so the state array must
     * hold at least 8 bytes.
     */
    private byte[] getBaseFrame() {
        final byte[] res = CarStateManager.getInstance().getCimState();

        res[5] = 0;
        res[6] = 0;
        res[7] = 0;

        return res;
    }
    
    /**
     * Bits are ORed into the CIM state, so bits already set stay set. For index 21, a press length
     * of 0xFF adds 0x10 to byte 5 and 0x1F to byte 6, and an unmatched length sends the state
     * unchanged.
     */
    private byte[] buildCimFrame(CarButton carButton) {
        final byte[] res = CarStateManager.getInstance().getCimState();
        if (carButton.getButtonIndex() == 21) {            // Left wheel rotation
            if (carButton.getPressLength() == (byte)0xff) {
                res[5] |= 0x10;
                res[6] |= 0x1f;
            } else if (carButton.getPressLength() == 1) {
                res[5] |= 0x20;
                res[6] |= 1;
            } else {
                logger.warn(String.format("Wrong wheel left wheel rotation direction: %02X",
                        carButton.getPressLength()));
            }
        } else if (carButton.getButtonIndex() == 22) {
            res[5] |= 0x30;
        } else if (carButton.getButtonIndex() == 23) { // Right wheel rotation
            if (carButton.getPressLength() == 1) {
                res[5] |= 1;
                res[7] |= 1;
            } else if (carButton.getPressLength() == (byte)0xff) {
                res[5] |= 2;
                res[7] |= 0x1f;
            } else {
                logger.warn(String.format("Wrong wheel right wheel rotation direction: %02X",
                        carButton.getPressLength()));
            }
        }

        return res;
    }
}
