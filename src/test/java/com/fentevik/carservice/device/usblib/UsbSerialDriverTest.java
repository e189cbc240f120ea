/*
 * Tests USB serial probing and the FTDI driver against a device built by hand. The probe table
 * maps a vendor and product id pair to a driver class. FakeConnection approves claims and records
 * each control request, while bulk reads stay with Robolectric's connection shadow, fed by
 * sendToNextRead from a separate thread. The tests check that FTDI reads drop the two status bytes
 * at the start of each packet, and that setParameters sends the expected divisor and line
 * settings.
 */
package com.fentevik.carservice.device.usblib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialDriverTest {

    /** Records the control requests; bulk transfers stay with Robolectric's ShadowUsbDeviceConnection. */
    static class FakeConnection extends UsbDeviceConnection {
        /**
         * Each entry holds type, request, value and index; the data buffer and length are not
         * kept.
         */
        final List<int[]> controlRequests = new ArrayList<>();

        FakeConnection(UsbDevice device) { super(device); }
        @Override public boolean claimInterface(UsbInterface intf, boolean force) { return true; }
        @Override public boolean releaseInterface(UsbInterface intf) { return true; }
        @Override public void close() { }
        @Override public int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
            controlRequests.add(new int[]{type, request, value, index});
            // Returning len reports the whole transfer as sent, so the driver sees success.
            return len;
        }
    }

    /** Acts as the device on another thread: hands the data to the next read request queued on the connection. */
    private static void sendToNextRead(UsbDeviceConnection connection, byte[] data) {
        // writeIncomingData fails with IllegalStateException until the port has queued a read, so
        // the thread retries until the read is waiting.
        Thread device = new Thread(() -> {
            while (true) {
                try {
                    shadowOf(connection).writeIncomingData(data);
                    return;
                } catch (IllegalStateException noReadQueuedYet) {
                    Thread.yield();
                }
            }
        });
        // A daemon thread cannot keep the test JVM alive if no read is ever queued.
        device.setDaemon(true);
        device.start();
    }

    /** An FTDI device whose interface 0 has a bulk IN (0x81) and bulk OUT (0x02) endpoint of 64 bytes. */
    private static UsbDevice ftdiDevice() {
        UsbInterface intf = new UsbInterface(0, 0, "ftdi", 0xFF, 0xFF, 0xFF);
        // The 64-byte max packet size sets where each packet begins in the reply, and so where the
        // status bytes sit.
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", UsbId.VENDOR_FTDI, UsbId.FTDI_FT232R, 0, 0, 0,
                "FTDI", "FT232R", "6.00", new UsbConfiguration[]{config}, "A1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Test
    public void probeTableFindsDriverByVidAndPidTogether() {
        ProbeTable table = UsbSerialProber.getDefaultProbeTable();
        // Each lookup needs both ids to match a registered pair; a known vendor alone is not
        // enough, as the null results show.
        assertEquals(CdcAcmSerialDriver.class, table.findDriver(0x0483, 0x5740));
        assertEquals(FtdiSerialDriver.class, table.findDriver(0x0403, 0x6037));
        assertNull(table.findDriver(0x1234, 0x5678));
        assertNull(table.findDriver(0x0403, 0x6001));
        // A known vendor with the other driver's product id is not a match.
        assertNull(table.findDriver(0x0483, 0x6037));
    }

    @Test
    public void ftdiReadStripsTwoStatusBytesFromEveryPacket() throws Exception {
        UsbDevice device = ftdiDevice();
        // The prober picks FtdiSerialDriver from the vendor and product ids given to the builder.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        assertTrue(driver instanceof FtdiSerialDriver);
        UsbSerialPort port = driver.getPorts().get(0);
        FakeConnection connection = new FakeConnection(device);
        port.open(connection);

        // Two 64-byte packets, each led by the two status bytes 0x01 0x60; a 124-byte buffer takes both payloads.
        byte[] payload = new byte[124];
        // 128 bytes is two 64-byte packets; after 2 status bytes each, 62 + 62 = 124 payload bytes
        // remain.
        byte[] reply = new byte[128];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i + 10);
        }
        reply[0] = reply[64] = 0x01;
        reply[1] = reply[65] = 0x60;
        System.arraycopy(payload, 0, reply, 2, 62);
        System.arraycopy(payload, 62, reply, 66, 62);
        sendToNextRead(connection, reply);

        byte[] dest = new byte[124];
        // The read returns 124, the bytes left after removing the 4 status bytes from the 128
        // received.
        assertEquals(124, port.read(dest, 1000));
        assertArrayEquals(payload, dest);
    }

    @Test
    public void ftdiSetParametersSendsDivisorAndDataCharacteristics() throws Exception {
        UsbDevice device = ftdiDevice();
        // The driver is built directly here instead of through the prober, since probing is tested
        // separately.
        UsbSerialPort port = new FtdiSerialDriver(device).getPorts().get(0);
        FakeConnection connection = new FakeConnection(device);
        port.open(connection);
        // Drops the requests sent by open, so index 0 and 1 are the two that setParameters sends.
        connection.controlRequests.clear();
        // Arguments are baud rate, data bits, stop bits and parity, with 2 giving the even parity
        // checked below.
        port.setParameters(250000, 8, UsbSerialPort.STOPBITS_2, 2);
        // 3 MHz / 250000 = 12 exactly; 8 data bits, even parity (2 << 8), two stop bits (2 << 11).
        assertArrayEquals(new int[]{0x40, 3, 12, 0}, connection.controlRequests.get(0));
        assertArrayEquals(new int[]{0x40, 4, 8 | 2 << 8 | 2 << 11, 0}, connection.controlRequests.get(1));
        // 3 MHz / 38400 = 78 + 1/8 (code 3 in bits 14-15); 3 MHz / 289157 = 10 + 3/8 (code 4: high bit in index).
        assertArrayEquals(new int[]{78 | 3 << 14, 0}, FtdiSerialDriver.baudRateRequest(38400));
        assertArrayEquals(new int[]{10, 1}, FtdiSerialDriver.baudRateRequest(289157));
    }
}
