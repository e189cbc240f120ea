/*
 * Takes one frame per call from the Ehu queue, which UsdtReassembler feeds with 0x6C1 payloads,
 * and dispatches MS frames to HeadUnitMessageHandler; LS and DEV frames are logged and dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.HeadUnitMessageHandler;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class DoorTask extends CanMessageTask {

    private static final Logger logger = new Logger(DoorTask.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CanFrame msg = QueueManager.getInstance().takeEhuMessage();

        dispatch(msg, HeadUnitMessageHandler.class, null, null);

    }

}
