/*
 * Rebuilds CAN payloads that span several frames, keeping one ReassemblyState per message id in
 * the states map. decode reads the high nibble of the first data byte as the frame type (0 single,
 * 1 first, 2 sequential) and appends the payload bytes. Once the expected length is reached, it
 * hands the bytes to process, which wraps them in an MS-bus CanFrame and queues them by id.
 * Sequential frames count only after a first frame for the same id.
 */
package com.fentevik.carservice.counters;

import android.util.SparseArray;

import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.CanBus;
import com.fentevik.carservice.util.logging.Logger;

public class UsdtReassembler {
 	/**
 	 * Drops every partial payload, so sequential frames are ignored until a new first or single
 	 * frame arrives for that id.
 	 */
 	public void reset() {
        log.start("reset");
        states.clear();
        log.end();
    }

    private class ReassemblyState {
        public byte[] data;
        int totalLength, receivedLength;
        byte state; // 0 - inited/completed, 1 - awaiting packets, 2 - ready
        byte sequence;
    }

    void decode(CanFrame message) throws Exception {
        log.start("decode", "message: ", message);
	int msgId = message.getMessageId();
	if (msgId == 0) {
	    log.end("id = 0");
	    return;
	}
	ReassemblyState item = states.get(msgId);
	if (item == null) {
	    log.debug("Add new item");
	    item = new ReassemblyState();
	    item.state = 0;
	    item.receivedLength = 0;
	    item.totalLength = 0;
	    states.put(msgId, item);
	}
	byte[] msgData = message.getData();
	if (msgData == null || msgData.length == 0) {
	    log.end("empty data");
	    return;
	}
	// Shifting the signed byte keeps its sign, so first bytes 0x80 to 0xFF give negative types and
	// fall to the default branch.
	switch(msgData[0] >> 4) {
	case 0: {
	    log.debug("Single frame");
	    // The length is the low nibble: 0x05 means five payload bytes at indexes 1 to 5, so the
	    // frame must hold at least six bytes.
	    item.totalLength = msgData[0] & 0xf;
	    if (item.totalLength > msgData.length - 1) {
		log.warn(String.format("Malformed single frame. ID = %02X ; len = %d",
				       msgId, msgData.length));
		resetState(item);
		break;
	    }
	    item.data = new byte[item.totalLength];
	    System.arraycopy(msgData, 1, item.data, 0, item.totalLength);
	    item.state = 2;
	    break;
	}
	case 1: {
	    log.debug("First frame");
	    item.sequence = 0;
	    if (msgData.length < 2) {
		log.warn(String.format("Malformed first frame. ID = %02X ; len = %d",
				       msgId, msgData.length));
		resetState(item);
		break;
	    }
	    // The length has twelve bits, from the low nibble and the next byte: 0x10 0x14 gives 20,
	    // of which this frame carries at most 6 bytes, leaving state 1 with 6 received.
	    item.totalLength = (msgData[0] & 0xf) << 8;
	    item.totalLength |= (msgData[1] & 0xff);
	    final int len = (item.totalLength < 7) ? item.totalLength : 6;
	    if (len > msgData.length - 2) {
		log.warn(String.format("Malformed first frame. ID = %02X ; len = %d",
				       msgId, msgData.length));
		resetState(item);
		break;
	    }
	    item.data = new byte[item.totalLength];
	    System.arraycopy(msgData, 2, item.data, 0, len);
	    item.receivedLength = len;
	    item.state = (item.receivedLength < item.totalLength) ? (byte)1 : (byte)2;
	    break;
	}
	case 2: {
	    log.debug("Sequential frame");
	    if (item.state != 1)
		break;
	    // The expected sequence runs 1 to 15 then wraps to 0; a mismatch discards the partial
	    // payload and bumps the reset counter in DeviceState.
	    item.sequence++;
	    item.sequence &= 0xf;
	    if ((msgData[0] & 0xf) != item.sequence) {
		item.state = 0;
		item.receivedLength = 0;
		item.totalLength = 0;
		log.warn(String.format("Reset USDT. ID = %02X ; seq = %02X",
				       msgId, item.sequence));
                DeviceState.getInstance().incrementUsdtResetPacketsCount();
	    } else {
		// Each sequential frame adds up to 7 bytes: for a total of 20, after the first frame's 6,
		// the next two add 7 and 7, reaching 20 and state 2.
		final int len = (item.totalLength - item.receivedLength < 8)
		    ? (item.totalLength - item.receivedLength) : 7;
		if (len > msgData.length - 1) {
		    log.warn(String.format("Malformed sequential frame. ID = %02X ; len = %d",
					   msgId, msgData.length));
		    resetState(item);
		    break;
		}
		System.arraycopy(msgData, 1, item.data, item.receivedLength, len);
		item.receivedLength += len;
		item.state = (item.receivedLength < item.totalLength) ? (byte)1 : (byte)2;
	    }
	    break;
	}
	default:
	    log.warn(String.format("Unknown frame: %02X", msgData[0] >> 4));
	}
	// A finished payload is passed on at once and the state returns to 0, so the next frame for
	// this id starts fresh.
	if (item.state == 2) {
	    log.debug("USDT is ready");
	    process(msgId, item.data);
	    item.state = 0;
	    item.receivedLength = 0;
	    item.totalLength = 0;
	}
      log.end();
    }

    private static void resetState(ReassemblyState item) {
        item.state = 0;
        item.receivedLength = 0;
        item.totalLength = 0;
    }

    private void process(int id, byte[] data) throws Exception {
        log.start("process", "id: ", id, ", data.length: ", data.length);
        // Only these three ids have a queue; other completed payloads are logged and dropped.
        switch (id) {
            case 0x6C1:
                log.debug("Head unit message");
                QueueManager.getInstance().addEhuMessage(new CanFrame(CanBus.MS, id, data));
                break;
            case 0x6C7:
                log.debug("Bluetooth module message");
                QueueManager.getInstance().addBluetoothMessage(new CanFrame(CanBus.MS, id, data));
                break;
            case 0x6C8:
                log.debug("Climate control message");
                QueueManager.getInstance().addClimateMessage(new CanFrame(CanBus.MS, id, data));
                break;
            default:
                log.warn(String.format("Unknown message: %02X", id));
        }
      log.end();
    }

    UsdtReassembler() {}

    private SparseArray<ReassemblyState> states = new SparseArray<ReassemblyState>();

    private static final Logger log = new Logger(UsdtReassembler.class);
}
