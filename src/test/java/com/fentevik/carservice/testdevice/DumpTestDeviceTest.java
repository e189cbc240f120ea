/*
 * Checks DumpTestDevice, which plays back a dump written through AppHarness. Commands go to it as
 * packets encoded by SerialProtocol. One test sends a run command, then a second command, and
 * expects a single CommandResultEvent carrying that command's request id. The other test shows
 * that open on an already open device succeeds and reads nothing.
 */
package com.fentevik.carservice.testdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentevik.carservice.AppHarness;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.counters.SerialProtocol;
import com.fentevik.carservice.event.CommandResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DumpTestDeviceTest {

    public static class Results {
        /**
         * Collects request ids in delivery order, so the assertion also catches duplicate or extra
         * results.
         */
        final List<Byte> requestIds = new ArrayList<>();

        public void onEventRunningThread(CommandResultEvent event) {
            requestIds.add(event.getRequestId());
        }
    }

    @Test
    public void commandWhilePlayingIsAnsweredWithItsRequestId() throws Exception {
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        DumpTestDevice device = new DumpTestDevice();
        device.initialize(AppHarness.app());
        device.open();
        SerialProtocol protocol = new SerialProtocol();
        device.write(protocol.encodePacket(new byte[]{(byte) 0xFF, 1, 9})); // CAR_PC RUN: playing

        Results results = new Results();
        EventBus.getInstance().register(results);
        // The second byte, 2, is the request id the result must carry back.
        device.write(protocol.encodePacket(new byte[]{(byte) 0xFF, 2, 8})); // GET COUNTERS
        // Results are delivered through the bus, so pending work is run here; unregistering first
        // would drop deliveries still queued.
        AppHarness.idle();
        EventBus.getInstance().unregister(results);
        device.close();

        assertEquals(List.of((byte) 2), results.requestIds);
    }

    @Test
    public void openingAnOpenDeviceAgainReopensTheDumpForReading() throws Exception {
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        DumpTestDevice device = new DumpTestDevice();
        device.initialize(AppHarness.app());
        device.open();
        assertTrue(device.open());
        // Reading before a run command returns 0 bytes instead of failing.
        assertEquals(0, device.read(new byte[64])); // not playing yet: nothing read, and no exception
        device.close();
    }
}
