/*
 * Opens a CDC-ACM serial device through a single port. open finds the communications and data
 * interfaces, claims them, takes the bulk endpoints from the data interface and raises DTR and
 * RTS. setParameters sends the line coding, and close releases the interfaces and closes the
 * connection. Reads and writes go through BulkSerialPort's bulk transfers.
 */
package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Driver for USB CDC-ACM (communications device class, abstract control model) serial devices.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * bmRequestType for a class request to an interface, host to device, which the CDC requests
     * here use.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR = 0x01;
    private static final int CONTROL_LINE_RTS = 0x02;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    /**
     * One port object for the driver's lifetime; close clears its state so it can be opened again.
     */
    private final UsbSerialPort port = new CdcAcmPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(UsbId.VENDOR_STM, new int[]{UsbId.STM_CDC_ACM});
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    private class CdcAcmPort extends BulkSerialPort {
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            attach(connection);
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                // Only the first interface of each class is taken; later matches are ignored.
                if (controlInterface == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = intf;
                } else if (dataInterface == null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = intf;
                }
            }
            if (dataInterface == null && device.getInterfaceCount() == 1
                    && device.getInterface(0).getEndpointCount() == 3) {
                // Some devices put the notification and both data endpoints on one interface.
                controlInterface = dataInterface = device.getInterface(0);
            }
            if (controlInterface == null || dataInterface == null) {
                throw new IOException("No CDC control and data interfaces on " + device.getDeviceName());
            }
            // A shared interface is claimed once, and close releases it once under the same test.
            claim(controlInterface);
            if (dataInterface != controlInterface) {
                claim(dataInterface);
            }
            findBulkEndpoints(dataInterface);
            // Value 0x03 sets both DTR and RTS; a negative result makes open throw.
            sendRequest(SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR | CONTROL_LINE_RTS, null);
        }

        private void sendRequest(int request, int value, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            // The CDC requests go to the control interface, whose id is passed as the index.
            int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value,
                    controlInterface.getId(), data, length, CONTROL_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("CDC request 0x" + Integer.toHexString(request) + " failed: " + result);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing a port that was never opened, or closing it twice, does nothing.
            if (connection == null) {
                return;
            }
            try {
                if (dataInterface != null && dataInterface != controlInterface) {
                    connection.releaseInterface(dataInterface);
                }
                if (controlInterface != null) {
                    connection.releaseInterface(controlInterface);
                }
            } finally {
                // Detaching in finally closes the connection even when releasing an interface
                // throws.
                detach();
                // Cleared because open keeps an interface that is already set, so stale ones would
                // otherwise carry into the next open.
                controlInterface = dataInterface = null;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            return readBulk(dest, timeoutMillis);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // Parity codes 0-4 and 5-8 data bits are the ranges the line coding accepts;
            // stopBitsCode rejects an unknown stop bit setting.
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4) {
                throw new IllegalArgumentException("Unsupported parameters: " + baudRate + " baud, "
                        + dataBits + " data bits, parity " + parity);
            }
            // The 7-byte line coding holds the baud rate little-endian in four bytes, then stop
            // bits, parity and data bits; e.g. 9600 baud 8N1 gives 80 25 00 00 00 00 08.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >>> 8), (byte) (baudRate >>> 16), (byte) (baudRate >>> 24),
                    (byte) stopBitsCode(stopBits), (byte) parity, (byte) dataBits};
            sendRequest(SET_LINE_CODING, 0, lineCoding);
        }

        /** CDC-ACM has no request to clear the device's buffers, so this does nothing. */
        @Override
        public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
            checkOpen();
        }
    }
}
