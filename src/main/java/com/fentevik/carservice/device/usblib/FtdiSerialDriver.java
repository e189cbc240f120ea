package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Driver for single-port FTDI USB serial chips, driven by FTDI's vendor requests on interface 0.
 */
public class FtdiSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE_VENDOR_OUT = 0x40;
    private static final int REQUEST_RESET = 0;
    private static final int REQUEST_SET_BAUD_RATE = 3;
    private static final int REQUEST_SET_DATA = 4;
    private static final int RESET_ALL = 0;
    private static final int PURGE_RX = 1;
    private static final int PURGE_TX = 2;
    /** Every IN packet starts with two modem/line status bytes. */
    static final int STATUS_BYTES = 2;
    private static final int BASE_CLOCK = 3000000;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port = new FtdiPort();

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(UsbId.VENDOR_FTDI, new int[]{UsbId.FTDI_FT232R});
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Copies the payload of the packets in src[0, length) into dest, skipping the status bytes at
     * the start of every packetSize bytes, and returns the payload length. dest must have room.
     */
    static int stripStatusBytes(byte[] src, int length, byte[] dest, int packetSize) {
        int out = 0;
        for (int start = 0; start < length; start += packetSize) {
            int payload = Math.min(packetSize, length - start) - STATUS_BYTES;
            if (payload > 0) {
                System.arraycopy(src, start + STATUS_BYTES, dest, out, payload);
                out += payload;
            }
        }
        return out;
    }

    /**
     * Encodes the divisor of the 3 MHz clock nearest to baudRate, in eighths, as {value, index}.
     * The integer part takes bits 0-13; the eighth takes a 3-bit code (0, 1/8, 1/4, 3/8, 1/2, 5/8,
     * 3/4, 7/8 → 0, 3, 2, 4, 1, 5, 6, 7) whose low two bits go to bits 14-15 of value and whose
     * high bit goes to bit 0 of index. Divisors below 2 exist only as 0 (3 MBd) and 1 (2 MBd).
     */
    static int[] baudRateRequest(int baudRate) {
        if (baudRate <= 0) {
            throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        }
        long eighths = Math.round(BASE_CLOCK * 8.0 / baudRate);
        int encoded;
        if (eighths < 10) {
            encoded = 0;
        } else if (eighths < 16) {
            encoded = 1;
        } else if (eighths >> 3 > 0x3FFF) {
            throw new IllegalArgumentException("Baud rate too low: " + baudRate);
        } else {
            int[] fractionCodes = {0, 3, 2, 4, 1, 5, 6, 7};
            encoded = (int) (eighths >> 3) | fractionCodes[(int) (eighths & 7)] << 14;
        }
        return new int[]{encoded & 0xFFFF, encoded >>> 16};
    }

    private class FtdiPort extends BulkSerialPort {
        private UsbInterface dataInterface;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            attach(connection);
            if (device.getInterfaceCount() == 0) {
                throw new IOException("No interface on " + device.getDeviceName());
            }
            UsbInterface intf = device.getInterface(0);
            claim(intf);
            dataInterface = intf;
            findBulkEndpoints(intf);
            sendRequest(REQUEST_RESET, RESET_ALL, 0);
        }

        private void sendRequest(int request, int value, int index) throws IOException {
            int result = connection.controlTransfer(REQUEST_TYPE_VENDOR_OUT, request, value, index,
                    null, 0, CONTROL_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("FTDI request " + request + " (value " + value + ") failed: " + result);
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                return;
            }
            try {
                if (dataInterface != null) {
                    connection.releaseInterface(dataInterface);
                }
            } finally {
                detach();
                dataInterface = null;
            }
        }

        /**
         * Asks for whole packets only, as many as fit dest once their status bytes are stripped,
         * so dest must hold at least one packet's payload.
         */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            int packetSize = readEndpoint.getMaxPacketSize();
            int packets = dest.length / (packetSize - STATUS_BYTES);
            if (packets == 0) {
                throw new IllegalArgumentException("Read buffer shorter than one packet's payload: " + dest.length);
            }
            byte[] raw = new byte[packets * packetSize];
            int n = readBulk(raw, timeoutMillis);
            if (n <= 0) {
                return 0;
            }
            return stripStatusBytes(raw, n, dest, packetSize);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            if (dataBits < 7 || dataBits > 8 || parity < 0 || parity > 4) {
                throw new IllegalArgumentException("Unsupported parameters: " + dataBits
                        + " data bits, parity " + parity);
            }
            int stopBitsCode = stopBitsCode(stopBits);
            int[] baud = baudRateRequest(baudRate);
            sendRequest(REQUEST_SET_BAUD_RATE, baud[0], baud[1]);
            sendRequest(REQUEST_SET_DATA, dataBits | parity << 8 | stopBitsCode << 11, 0);
        }

        @Override
        public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
            checkOpen();
            if (purgeReadBuffers) {
                sendRequest(REQUEST_RESET, PURGE_RX, 0);
            }
            if (purgeWriteBuffers) {
                sendRequest(REQUEST_RESET, PURGE_TX, 0);
            }
        }
    }
}
