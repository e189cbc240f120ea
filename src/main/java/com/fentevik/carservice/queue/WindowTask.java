/*
 * Takes one frame per call from the diagnostic queue and dispatches MS frames to
 * DisplayMessageHandler and LS frames to StatusMessageHandler; DEV frames have no class and are
 * logged and dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.DisplayMessageHandler;
import com.fentevik.carservice.bus.StatusMessageHandler;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class WindowTask extends CanMessageTask {

    private static final Logger logger = new Logger(WindowTask.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void operate() throws Exception {
        CanFrame msg = QueueManager.getInstance().takeDiagnosticMessage();

        dispatch(msg, DisplayMessageHandler.class, StatusMessageHandler.class, null);

    }
}
