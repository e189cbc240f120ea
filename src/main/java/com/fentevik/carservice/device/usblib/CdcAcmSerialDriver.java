package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Driver for USB CDC-ACM (communications device class, abstract control model) serial devices.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR = 0x01;
    private static final int CONTROL_LINE_RTS = 0x02;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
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

    private class CdcAcmPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Port already open");
            }
            this.connection = connection;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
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
            claim(controlInterface);
            if (dataInterface != controlInterface) {
                claim(dataInterface);
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = ep;
                } else {
                    writeEndpoint = ep;
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk IN and OUT endpoints on the CDC data interface");
            }
            sendRequest(SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR | CONTROL_LINE_RTS, null);
        }

        private void claim(UsbInterface intf) throws IOException {
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("Could not claim interface " + intf.getId());
            }
        }

        private void sendRequest(int request, int value, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value,
                    controlInterface.getId(), data, length, CONTROL_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("CDC request 0x" + Integer.toHexString(request) + " failed: " + result);
            }
        }

        @Override
        public void close() throws IOException {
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
                connection.close();
                connection = null;
                controlInterface = dataInterface = null;
                readEndpoint = writeEndpoint = null;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            return BulkIn.read(connection, readEndpoint, dest, timeoutMillis);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
                int n = connection.bulkTransfer(writeEndpoint, src, offset, length, timeoutMillis);
                if (n <= 0) {
                    throw new IOException("Write of " + length + " bytes at offset " + offset + " failed: " + n);
                }
                offset += n;
            }
            return offset;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4) {
                throw new IllegalArgumentException("Unsupported parameters: " + baudRate + " baud, "
                        + dataBits + " data bits, parity " + parity);
            }
            int stopBitsCode;
            switch (stopBits) {
                case STOPBITS_1: stopBitsCode = 0; break;
                case STOPBITS_1_5: stopBitsCode = 1; break;
                case STOPBITS_2: stopBitsCode = 2; break;
                default: throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
            }
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >>> 8), (byte) (baudRate >>> 16), (byte) (baudRate >>> 24),
                    (byte) stopBitsCode, (byte) parity, (byte) dataBits};
            sendRequest(SET_LINE_CODING, 0, lineCoding);
        }

        /** CDC-ACM has no request to clear the device's buffers, so this does nothing. */
        @Override
        public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
            checkOpen();
        }

        private void checkOpen() throws IOException {
            if (connection == null || readEndpoint == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
