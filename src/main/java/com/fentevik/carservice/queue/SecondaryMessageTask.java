/*
 * Takes one frame per call from the board computer queue and dispatches MS frames to
 * MsgSensorParser and LS frames to LiveSensorParser; DEV frames have no class and are logged and
 * dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.LiveSensorParser;
import com.fentevik.carservice.bus.MsgSensorParser;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class SecondaryMessageTask extends CanMessageTask {

    private static final Logger logger = new Logger(SecondaryMessageTask.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CanFrame msg = QueueManager.getInstance().takeBoardComputerMessage();

        dispatch(msg, MsgSensorParser.class, LiveSensorParser.class, null);

    }
}
