package com.fentevik.carservice.queue;

import com.fentevik.carservice.counters.SerialProtocol;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.device.Transport;
import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Reads messages from queue and writes the data to the device.
 */
public final class WriteTask extends PeriodicTask {

    private static final Logger log = new Logger(WriteTask.class);//$NON-NLS-1$
    private SerialProtocol serialProtocol;

    public WriteTask(SerialProtocol serialProtocol) {
        this.serialProtocol = serialProtocol;
    }

    @Override
    protected Logger getLogger() {
        // Delegate to the statically defined class-level logger object
        return log;
    }

    /**
     * Blocks in takeRawBytes until bytes are queued. The interrupt from shutdownNow ends that wait
     * with InterruptedException.
     */
    @Override
    protected void operate() throws Exception {
        log.start("operate");
        // get request message from queue
        byte[] outbuf = this.serialProtocol.encodePacket(QueueManager.getInstance().takeRawBytes());
        // The raw bytes have already been taken from the queue. If encoding returns null or no
        // device is connected, the message is discarded and not queued again.
        if (outbuf != null) {
            // send the encoded message to the device
            Transport device = AdapterController.getInstance().getDevice();
            if (device != null) {
                log.debug("outbuf to write to device:", HexUtils.toSpacedHex(outbuf));//$NON-NLS-1$
                device.write(outbuf);
            } else {
                log.verbose("device is not connected");//$NON-NLS-1$
            }
        } else {
            log.verbose("outbuf is null");//$NON-NLS-1$
        }
        log.end();
    }

    /**
     * Resets the SerialProtocol shared with ReadTask, so it also clears the state the reader uses.
     */
    public void reset() {
        log.start("reset");
        this.serialProtocol.reset();
        log.end();
    }
}
