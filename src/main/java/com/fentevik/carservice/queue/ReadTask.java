package com.fentevik.carservice.queue;

import com.fentevik.carservice.counters.SerialProtocol;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.device.Transport;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Reads data from the connected device and passes it on to the protocol.
 */
public final class ReadTask extends PeriodicTask {
    private static final Logger log = new Logger(ReadTask.class);//$NON-NLS-1$
    private int bytesRead;
    /**
     * One 4096-byte buffer is reused for every read and overwritten each time. Only the first
     * bytesRead bytes hold data from the latest read.
     */
    private byte[] buffer = new byte[4096];
    private SerialProtocol serialProtocol;

    public ReadTask(SerialProtocol serialProtocol) {
        this.serialProtocol = serialProtocol;
    }

    @Override
    protected Logger getLogger() {
        // Delegate to the statically defined class-level logger object
        return log;
    }

    @Override
    protected void operate() throws Exception {
        Transport device = AdapterController.getInstance().getDevice();
        // With no device connected, this cycle reads nothing and the protocol receives no bytes.
        if (device != null) {
            // read a buffer
            // get the number of bytes that were read
            this.bytesRead = device.read(this.buffer);
            // pass the bytes that were read on to the protocol
            this.serialProtocol.receive(this.buffer, this.bytesRead);
        } else {
            log.verbose("device is not connected");//$NON-NLS-1$
        }
    }

    /**
     * Replaces the buffer and resets the SerialProtocol, which is the same object the WriteTask
     * uses.
     */
    public void reset() {
        log.start("reset");
        this.buffer = new byte[4096];
        this.serialProtocol.reset();
        log.end();
    }
}
