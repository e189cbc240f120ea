package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * What the drivers' ports share: the connection, the bulk IN and OUT endpoints, bulk reads and
 * packet-by-packet writes.
 */
abstract class BulkSerialPort implements UsbSerialPort {

    UsbDeviceConnection connection;
    UsbEndpoint readEndpoint;
    UsbEndpoint writeEndpoint;

    void attach(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Port already open");
        }
        this.connection = connection;
    }

    void claim(UsbInterface intf) throws IOException {
        if (!connection.claimInterface(intf, true)) {
            throw new IOException("Could not claim interface " + intf.getId());
        }
    }

    void findBulkEndpoints(UsbInterface intf) throws IOException {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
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
            throw new IOException("No bulk IN and OUT endpoints on interface " + intf.getId());
        }
    }

    /** Closes the connection after the subclass released its interfaces. */
    void detach() {
        connection.close();
        connection = null;
        readEndpoint = writeEndpoint = null;
    }

    void checkOpen() throws IOException {
        if (connection == null || readEndpoint == null) {
            throw new IOException("Port not open");
        }
    }

    static int stopBitsCode(int stopBits) {
        switch (stopBits) {
            case STOPBITS_1: return 0;
            case STOPBITS_1_5: return 1;
            case STOPBITS_2: return 2;
            default: throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
        }
    }

    /**
     * Reads one transfer of up to dest.length bytes into dest and returns its byte count, 0 when
     * nothing arrived within timeoutMillis. It goes through a UsbRequest, the way Android hands
     * incoming data to an app (Robolectric's ShadowUsbDeviceConnection delivers incoming data only
     * so; its bulkTransfer only ever sends). Below Android 8, which has no timed wait, it waits
     * until data arrives or the connection closes.
     */
    int readBulk(byte[] dest, int timeoutMillis) throws IOException {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) {
            throw new IOException("Could not set up a read request on endpoint " + readEndpoint.getAddress());
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!request.queue(buffer, dest.length)) {
                return 0;
            }
            UsbRequest done;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    done = connection.requestWait(timeoutMillis);
                } catch (TimeoutException e) {
                    // A cancelled request still completes, and is reaped before it is closed.
                    request.cancel();
                    connection.requestWait();
                    return 0;
                }
            } else {
                done = connection.requestWait();
            }
            return done == request ? buffer.position() : 0;
        } finally {
            request.close();
        }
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
}
