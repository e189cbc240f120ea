package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Bulk IN reads through a UsbRequest, the way Android hands incoming data to an app; Robolectric's
 * ShadowUsbDeviceConnection delivers incoming data only so, its bulkTransfer only ever sends.
 */
final class BulkIn {

    private BulkIn() {
    }

    /**
     * Reads one transfer of up to dest.length bytes into dest and returns its byte count, 0 when
     * nothing arrived within timeoutMillis. Below Android 8, which has no timed wait, it waits
     * until data arrives or the connection closes.
     */
    static int read(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] dest, int timeoutMillis) throws IOException {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, endpoint)) {
            throw new IOException("Could not set up a read request on endpoint " + endpoint.getAddress());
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
}
