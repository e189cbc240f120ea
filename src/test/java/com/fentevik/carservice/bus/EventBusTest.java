/*
 * Checks the shared EventBus under Robolectric. Deliveries are queued on the looper of the thread
 * that registered the subscriber. A CommandResultEvent reaches one handler once, even with two
 * registrations. Sticky events are replayed to later subscribers, keeping only the newest per
 * action, and unregistering drops deliveries already queued. Recorder is the subscriber in every
 * test. Tests on the main thread drain deliveries with idleMain(), and the HandlerThread test
 * coordinates with latches. Every test unregisters its Recorder in finally, because the singleton
 * keeps registrations across tests.
 */
package com.fentevik.carservice.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fentevik.carservice.event.CommandResultEvent;
import com.fentevik.carservice.event.MessageEvent;
import com.fentevik.carservice.event.NotifyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * Records the events whose action starts with its prefix, and their threads (the bus is a
     * singleton, so sticky events of other tests reach it too).
     */
    public static class Recorder {
        final String prefix;
        final List<Object> events = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        /**
         * Starts at one and is released by the first matching event, so a waiting thread wakes on
         * first delivery and later events do not affect it.
         */
        final CountDownLatch received = new CountDownLatch(1);

        Recorder(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Both overloads go through record, so events of either type are filtered by the same
         * prefix.
         */
        public void onEventRunningThread(NotifyEvent event) {
            record(event, event.getAction());
        }

        public void onEventRunningThread(MessageEvent event) {
            record(event, event.getAction());
        }

        private void record(Object event, String action) {
            if (action.startsWith(prefix)) {
                events.add(event);
                threads.add(Thread.currentThread());
                received.countDown();
            }
        }
    }

    /**
     * The bus is process-wide, so each test uses its own action prefix to avoid counting another
     * test's events.
     */
    private final EventBus bus = EventBus.getInstance();

    /**
     * Runs the tasks pending on the main looper, where deliveries to subscribers registered on the
     * test thread wait until drained.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postIsQueuedOnTheRegisteringThreadsLooper() throws Exception {
        HandlerThread thread = new HandlerThread("bus-test");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        Recorder recorder = new Recorder("test.queued");
        CountDownLatch registered = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        try {
            // Registering from the handler thread makes that thread's looper the delivery target;
            // the latch ensures registration finished before posting.
            handler.post(() -> {
                bus.register(recorder);
                registered.countDown();
            });
            assertTrue(registered.await(5, TimeUnit.SECONDS));
            // Hold the handler thread so the delivery cannot run before the assertion below.
            handler.post(() -> {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });

            // The handler thread is blocked on the gate, so a queued delivery cannot run yet; an
            // empty list here shows post did not call the handler directly.
            bus.post(new NotifyEvent("test.queued"));
            assertTrue(recorder.events.isEmpty());

            gate.countDown();
            assertTrue(recorder.received.await(5, TimeUnit.SECONDS));
            assertEquals(1, recorder.events.size());
            // Delivery must run on the thread that registered, not on the test thread that posted.
            assertSame(thread, recorder.threads.get(0));
        } finally {
            // Releases a handler thread still blocked if an assertion failed first, so quitSafely
            // can finish; a second countDown on a zero latch does nothing.
            gate.countDown();
            bus.unregister(recorder);
            thread.quitSafely();
        }
    }

    @Test
    public void superclassHandlerReceivesSubclassEventOnce() {
        Recorder recorder = new Recorder("com.fentevik.intent.system.COMMAND_RESULT");
        bus.register(recorder);
        bus.register(recorder); // harmless: no double delivery
        try {
            CommandResultEvent event = new CommandResultEvent((byte) 0, (byte) 5);
            bus.post(event);
            // Delivery is queued on the main looper, so nothing arrives until idleMain runs it.
            assertTrue(recorder.events.isEmpty());

            idleMain();
            assertEquals(1, recorder.events.size());
            assertSame(event, recorder.events.get(0));
            // The second constructor argument, 5, is read back through getByteValue, showing the
            // same object arrived unchanged.
            assertEquals(5, ((CommandResultEvent) recorder.events.get(0)).getByteValue());
        } finally {
            bus.unregister(recorder);
        }
    }

    @Test
    public void stickyEventReachesLaterSubscriberLatestPerAction() {
        NotifyEvent first = new NotifyEvent("test.sticky.a");
        first.setIntValue(1);
        NotifyEvent second = new NotifyEvent("test.sticky.a");
        second.setIntValue(2);
        NotifyEvent other = new NotifyEvent("test.sticky.b");
        // first and second share action test.sticky.a, and other uses test.sticky.b, so exactly
        // two actions are kept.
        bus.postSticky(first);
        bus.postSticky(second);
        bus.postSticky(other);
        // Drains the ordinary deliveries of these posts while no subscriber with this prefix
        // exists yet.
        idleMain();

        Recorder recorder = new Recorder("test.sticky.");
        bus.register(recorder);
        try {
            // Replaying sticky events on register is also queued, so the looper is drained again
            // before checking.
            idleMain();
            assertFalse(recorder.events.contains(first));
            assertTrue(recorder.events.contains(second));
            assertTrue(recorder.events.contains(other));
            assertEquals(2, recorder.events.size());
        } finally {
            bus.unregister(recorder);
        }
    }

    @Test
    public void unregisterStopsDeliveryIncludingQueuedEvents() {
        Recorder recorder = new Recorder("test.unregister.");
        bus.register(recorder);
        assertTrue(bus.isRegistered(recorder));

        // Queued but not yet delivered when unregister runs, which must drop it along with the
        // later post.
        bus.post(new NotifyEvent("test.unregister.queued"));
        bus.unregister(recorder);
        assertFalse(bus.isRegistered(recorder));
        bus.post(new NotifyEvent("test.unregister.after"));
        idleMain();

        assertTrue(recorder.events.isEmpty());
    }
}
