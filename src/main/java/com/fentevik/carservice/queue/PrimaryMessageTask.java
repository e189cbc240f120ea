/*
 * Takes one frame per call from the Bluetooth queue, which UsdtReassembler feeds with 0x6C7
 * payloads, and dispatches MS frames to MenuMessageParser; LS and DEV frames are logged and
 * dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.MenuMessageParser;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class PrimaryMessageTask extends CanMessageTask {

    private static final Logger logger = new Logger(PrimaryMessageTask.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CanFrame msg = QueueManager.getInstance().takeBluetoothMessage();

        dispatch(msg, MenuMessageParser.class, null, null);

    }
}
