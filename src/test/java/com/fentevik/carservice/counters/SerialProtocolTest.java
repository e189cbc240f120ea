/*
 * Checks SerialProtocol with a round trip. A frame encoded by encodePacket and fed to receive must
 * come out of the QueueManager CAN queue unchanged, with bus and message id. A packet whose
 * checksum byte was altered must produce nothing.
 */
package com.fentevik.carservice.counters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.CanBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class SerialProtocolTest {

    /** An adapter reply (packet 0x10) holding all three special bytes, so each is escaped. */
    private static final byte[] FRAME = {(byte) 0x90, 0x05, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC, 0x20};

    @Test
    public void encodedPacketDecodesBackToTheSameFrame() throws Exception {
        SerialProtocol protocol = new SerialProtocol();
        byte[] packet = protocol.encodePacket(FRAME);

        protocol.receive(packet, packet.length);

        // QueueManager is a singleton, so a frame left by one test could be taken by the next;
        // take waits at most a second.
        CanFrame frame = take(QueueManager.getInstance()::takeCanMessage);
        assertEquals(CanBus.DEV, frame.getCanBusId());
        assertEquals(0x10, frame.getMessageId());
        assertArrayEquals(FRAME, frame.getData());
    }

    @Test
    public void packetWithBrokenChecksumIsRefused() throws Exception {
        SerialProtocol protocol = new SerialProtocol();
        byte[] packet = protocol.encodePacket(FRAME);
        // Changes the byte just before the last one, which this test treats as the checksum,
        // leaving the payload intact.
        packet[packet.length - 2]++;

        protocol.receive(packet, packet.length);

        assertNull(take(QueueManager.getInstance()::takeCanMessage));
    }

    /** Takes from a queue, or null when nothing arrives within a second. */
    private static CanFrame take(Callable<CanFrame> queue) throws Exception {
        // The queue call runs on its own thread so the wait can time out; shutdownNow then
        // interrupts the still-waiting take so the thread does not stay blocked.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<CanFrame> frame = executor.submit(queue);
        try {
            return frame.get(1, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            return null;
        } finally {
            executor.shutdownNow();
        }
    }
}
