/*
 * Takes one frame per call from the general CAN queue and dispatches it; only DEV frames have a
 * class, DeviceResponseHandler, so MS and LS frames are logged and dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.DeviceResponseHandler;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class DeviceMessageTask extends CanMessageTask {

    private static final Logger logger = new Logger(DeviceMessageTask.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CanFrame msg = QueueManager.getInstance().takeCanMessage();

        dispatch(msg, null, null, DeviceResponseHandler.class);

    }
}
