/*
 * Takes one frame per call from the controllers queue and dispatches MS frames to
 * ButtonMessageHandler and LS frames to VehicleStatusMessages; DEV frames have no class and are
 * logged and dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.ButtonMessageHandler;
import com.fentevik.carservice.bus.VehicleStatusMessages;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class SeatTask extends CanMessageTask {

    private static final Logger logger = new Logger(SeatTask.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CanFrame msg = QueueManager.getInstance().takeControllersMessage();

        dispatch(msg, ButtonMessageHandler.class,
                VehicleStatusMessages.class, null);
    }


}
