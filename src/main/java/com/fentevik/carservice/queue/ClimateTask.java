/*
 * Takes one frame per operate call from the climate queue, which UsdtReassembler feeds with 0x6C8
 * payloads. MS frames are dispatched to ClimateMessages and LS frames to
 * TemperatureResponseHandler; DEV frames are logged and dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.ClimateMessages;
import com.fentevik.carservice.bus.TemperatureResponseHandler;
import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.Logger;

public final class ClimateTask extends CanMessageTask {

	private static final Logger logger = new Logger(ClimateTask.class);

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected void operate() throws Exception {
		CanFrame msg = QueueManager.getInstance().takeClimateMessage();

		dispatch(msg, ClimateMessages.class,
				TemperatureResponseHandler.class, null);
	}
}
