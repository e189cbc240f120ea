package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}. It is opened on a connection the caller got from
 * UsbManager.openDevice and owns that connection until close().
 */
public interface UsbSerialPort {

    /** Stop-bit codes for setParameters; parity there is 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    int STOPBITS_1 = 1;
    int STOPBITS_1_5 = 3;
    int STOPBITS_2 = 2;

    /**
     * Claims the port's interfaces on the connection. On failure the caller should still call
     * close(), which also releases a half-opened port.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection; safe after a failed or missing open. */
    void close() throws IOException;

    /**
     * Reads what arrives within timeoutMillis into dest and returns the byte count, which is 0
     * when nothing arrived (Android reports a timeout and a failed transfer alike).
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Writes all of src, packet by packet, and returns src.length; throws if a transfer fails. */
    int write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Discards data the device holds for reading and/or writing, where the device can. */
    void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;
}
