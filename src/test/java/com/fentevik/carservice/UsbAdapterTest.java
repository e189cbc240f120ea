package com.fentevik.carservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.testdevice.UsbDeviceHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The USB adapter path (adapter type "1"): Robolectric's USB shadows stand in for a CDC-ACM adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbAdapterTest.RecordingUsbManager.class, UsbAdapterTest.RecordingConnection.class})
public class UsbAdapterTest {

    /** Robolectric's UsbManager, which also counts the device listings and keeps the connection the app opens. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        static volatile int listings;
        static volatile UsbDeviceConnection opened;

        @Override
        @Implementation
        protected HashMap<String, UsbDevice> getDeviceList() {
            HashMap<String, UsbDevice> devices = super.getDeviceList();
            listings++;
            return devices;
        }

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return opened = super.openDevice(device);
        }
    }

    /** Robolectric's connection, which also keeps the connections the app closed. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        static final List<UsbDeviceConnection> closed = new CopyOnWriteArrayList<>();
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        protected void close() {
            closed.add(real);
        }
    }

    private static final String PERMISSION = "com.fentevik.carservice.USB_PERMISSION";
    private ServiceController<CANService> service;

    @Before
    public void setUp() {
        RecordingUsbManager.listings = 0;
        RecordingUsbManager.opened = null;
        RecordingConnection.closed.clear();
    }

    @After
    public void tearDown() {
        if (service != null) {
            AppHarness.stop(service);
        }
    }

    private static RecordingUsbManager usb() {
        return Shadow.extract(AppHarness.app().getSystemService(Context.USB_SERVICE));
    }

    /** An STM CDC-ACM adapter: a communication interface and a data interface with bulk IN and OUT endpoints. */
    private static UsbDevice cdcAdapter() {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "STM", "CDC", "1.00",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private ServiceController<CANService> startWithUsbAdapter() {
        AppHarness.waitFor(() -> !EventBus.getInstance().isRegistered(AdapterController.getInstance()), 20000);
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("adapter_type", "1").commit();
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildService(CANService.class, new Intent(AppHarness.app(), CANService.class)).create().startCommand(0, 1);
    }

    /** Waits as AppHarness.waitFor does, moving the clock on 100 ms a round, so the 5 s retry comes due. */
    private static void waitStepping(BooleanSupplier condition) {
        AppHarness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 10000);
    }

    private String status(int id) {
        return AppHarness.app().getString(id);
    }

    @Test
    public void adapterAttachedAfterAFailedConnectIsOpenedOnRetryAndAnswersTheSerialRequest() throws Exception {
        service = startWithUsbAdapter();
        // No adapter: the controller finds none, reports disconnected and tries again after its delay.
        AppHarness.waitFor(() -> RecordingUsbManager.listings == 1, 5000);
        assertEquals(status(R.string.status_usbdevice_disconnected), AppHarness.notificationText(service.get()));
        usb().addOrUpdateUsbDevice(cdcAdapter(), true);
        waitStepping(() -> status(R.string.status_usbdevice_connected).equals(AppHarness.notificationText(service.get())));
        assertEquals(2, RecordingUsbManager.listings);

        // The handshake's wake-up byte, then the serial request {FF, id, 01} framed: start, payload, checksum, stop.
        InputStream sent = shadowOf(RecordingUsbManager.opened).getOutgoingDataStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AppHarness.waitFor(() -> {
            try {
                while (sent.available() > 0) {
                    bytes.write(sent.read());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return bytes.size() >= 7;
        }, 5000);
        byte[] request = Arrays.copyOf(bytes.toByteArray(), 7);
        byte id = request[3];
        assertArrayEquals(new byte[]{0x55, (byte) 0xFE, (byte) 0xFF, id, 0x01, (byte) (0xFF + id + 0x01), (byte) 0xFC}, request);

        // The adapter answers with its serial, framed the same way; the shadow fills a read request whole
        // (the read task asks for 4096 bytes), so the rest of the transfer is zeros outside any frame.
        byte[] answer = {(byte) 0xFE, (byte) 0xFF, id, 0x00, 'U', '1', '2', '3', '4', '5', '6', '7', 0, (byte) 0xFC};
        for (int i = 1; i < 12; i++) {
            answer[12] += answer[i];
        }
        ShadowUsbDeviceConnection adapter = shadowOf(RecordingUsbManager.opened);
        AppHarness.waitFor(() -> {
            try {
                adapter.writeIncomingData(Arrays.copyOf(answer, 4096));
                return true;
            } catch (IllegalStateException noReadRequestYet) {
                return false;
            }
        }, 5000);
        AppHarness.waitFor(() -> "U1234567".equals(DeviceState.getInstance().getSerialNumber()), 5000);
    }

    /**
     * Once the app has a request with the command pending, the adapter answers it with the
     * result, framed: {FF, id, result}, and the app takes it. The clock stands still meanwhile, so
     * the request is not sent again under a new id.
     */
    private static void answerPending(UsbDeviceConnection connection, byte command, byte result) throws InterruptedException {
        byte[] id = new byte[1];
        AppHarness.waitFor(() -> {
            for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
                if (CommandSender.hasPending((byte) i) && CommandSender.getCommand((byte) i) == command) {
                    id[0] = (byte) i;
                    return true;
                }
            }
            return false;
        }, 5000);
        byte[] frame = {(byte) 0xFE, (byte) 0xFF, id[0], result, (byte) (0xFF + id[0] + result), (byte) 0xFC};
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                shadowOf(connection).writeIncomingData(Arrays.copyOf(frame, 4096));
                break;
            } catch (IllegalStateException noReadRequestYet) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
        // The app took the answer once the request is no longer pending
        while (CommandSender.hasPending(id[0])) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void adapterRebootAnsweredWithSuccessClosesTheOldConnectionAndOpensANewOne() throws Exception {
        usb().addOrUpdateUsbDevice(cdcAdapter(), true);
        service = startWithUsbAdapter();
        AppHarness.waitFor(() -> RecordingUsbManager.opened != null, 5000);
        UsbDeviceConnection first = RecordingUsbManager.opened;
        EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_REBOOT_ADAPTER"));
        // The reset request {FF, id, FF}, answered with result 0 (success)
        answerPending(first, (byte) 0xFF, (byte) 0x00);
        waitStepping(() -> RecordingUsbManager.opened != first);
        assertTrue(RecordingConnection.closed.contains(first));
        assertFalse(RecordingConnection.closed.contains(RecordingUsbManager.opened));
    }

    @Test
    public void openingTheOpenAdapterAgainKeepsItOpen() {
        usb().addOrUpdateUsbDevice(cdcAdapter(), true);
        UsbDeviceHandler handler = new UsbDeviceHandler();
        assertTrue(handler.initialize(AppHarness.app()));
        assertTrue(handler.open());
        assertTrue(handler.open());
        handler.close();
    }

    @Test
    public void refusedPermissionLeavesThePortClosedAndAGrantOnTheRetryOpensIt() throws Exception {
        usb().addOrUpdateUsbDevice(cdcAdapter(), false);
        service = startWithUsbAdapter();

        // The system answers the permission request through its PendingIntent: refused.
        // (The app creates the PendingIntent after registering its receiver.)
        AppHarness.waitFor(() -> PendingIntent.getBroadcast(AppHarness.app(), 0, new Intent(PERMISSION), PendingIntent.FLAG_NO_CREATE) != null, 5000);
        PendingIntent answer = PendingIntent.getBroadcast(AppHarness.app(), 0, new Intent(PERMISSION), PendingIntent.FLAG_NO_CREATE);
        answer.send(AppHarness.app(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        AppHarness.waitFor(() -> !shadowOf(AppHarness.app()).hasReceiverForIntent(new Intent(PERMISSION)), 5000);

        // After its delay the controller asks again; this time the user grants it.
        waitStepping(() -> shadowOf(AppHarness.app()).hasReceiverForIntent(new Intent(PERMISSION)));
        assertNull(RecordingUsbManager.opened);
        assertEquals(status(R.string.status_usbdevice_disconnected), AppHarness.notificationText(service.get()));
        answer.send(AppHarness.app(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppHarness.waitFor(() -> status(R.string.status_usbdevice_connected).equals(AppHarness.notificationText(service.get())), 5000);
    }
}
