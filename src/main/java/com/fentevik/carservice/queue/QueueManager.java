/*
 * Routes data between a serial adapter and the car-service components through unbounded blocking
 * queues, each served by a task on its own single-thread executor. The shared instance is created
 * lazily, and one SerialProtocol is shared by the read and write tasks. start() launches the
 * write, CAN and read tasks. resume() registers ten state and menu singletons for events, launches
 * seven more tasks and sets the active flag. While that flag is false, the add methods for those
 * seven queues drop their items, so the order of calls is start, resume, then any pause/resume
 * pairs, and shutdown last.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.counters.SerialProtocol;
import com.fentevik.carservice.menu.AudioMenu;
import com.fentevik.carservice.menu.BoardComputerMenu;
import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.menu.ClimateMenu;
import com.fentevik.carservice.menu.ClimateState;
import com.fentevik.carservice.menu.EhuStateManager;
import com.fentevik.carservice.menu.PopupMessageManager;
import com.fentevik.carservice.menu.SettingsMenu;
import com.fentevik.carservice.menu.TripComputer;
import com.fentevik.carservice.menu.VehicleStateManager;
import com.fentevik.carservice.util.CarButton;
import com.fentevik.carservice.util.logging.Logger;
import com.fentevik.carservice.util.logging.LogLevel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueManager {
    private static final Logger log = new Logger(QueueManager.class);//$NON-NLS-1$
    /**
     * volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile QueueManager instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Always accepted by addRawBytes. WriteTask takes from this queue, encodes each array with the
     * shared SerialProtocol and writes it to the device.
     */
    private final BlockingQueue<byte[]> rawBytesQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> canQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> boardComputerQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> bluetoothQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> climateQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> controllersQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> ehuQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CanFrame> diagnosticQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<CarButton> buttonsQueue = new LinkedBlockingQueue<>();
    /**
     * Read without a lock by producer threads in the add methods. volatile makes a change made in
     * pause or resume visible to them at once.
     */
    private volatile boolean active = false;
    /**
     * Not final, because start and resume replace an executor once it has been shut down.
     */
    private ExecutorService readExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService canExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService boardComputerExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService bluetoothExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService climateExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService controllersExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService ehuExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService diagnosticExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService buttonsExecutor = Executors.newSingleThreadExecutor();
    private ReadTask readTask;
    private WriteTask writeTask;
    private DeviceMessageTask canTask;
    private SecondaryMessageTask boardComputerTask;
    private PrimaryMessageTask bluetoothTask;
    private ClimateTask climateTask;
    private SeatTask controllersTask;
    private DoorTask ehuTask;
    private WindowTask diagnosticTask ;
    private ButtonEmulationTask buttonsTask;

    private QueueManager() {
        // The same SerialProtocol goes to both tasks, so the reset calls in shutdown reset this
        // one object twice.
        final SerialProtocol serialProtocol = new SerialProtocol();
        this.readTask = new ReadTask(serialProtocol);
        this.writeTask = new WriteTask(serialProtocol);
        this.canTask = new DeviceMessageTask();
        this.boardComputerTask = new SecondaryMessageTask();
        this.bluetoothTask = new PrimaryMessageTask();
        this.climateTask = new ClimateTask();
        this.controllersTask = new SeatTask();
        this.ehuTask = new DoorTask();
        this.diagnosticTask = new WindowTask();
        this.buttonsTask = new ButtonEmulationTask();
    }

    /**
     * Double-checked locking. Later calls return without locking, and only the first caller inside
     * the lock constructs the instance.
     */
    public static QueueManager getInstance() {
        if (null == instance) {
            synchronized (instanceLock) {
                if (null == instance) {
                    instance = new QueueManager();
                }
            }
        }

        return instance;
    }

    /**
     * The queue is an unbounded LinkedBlockingQueue, so put does not wait for space. If the
     * manager is paused, the frame is silently discarded rather than queued.
     */
    public void addBoardComputerMessage(CanFrame item) throws InterruptedException {
        if (this.active) {
            boardComputerQueue.put(item);
        }
    }

    /**
     * Not gated on active, since the CAN task is started by start() and keeps running across pause
     * and resume.
     */
    public void addCanMessage(CanFrame item) throws InterruptedException {
        // can can be added always
        canQueue.put(item);
    }

    public void addClimateMessage(CanFrame item) throws InterruptedException {
        if (this.active) {
            climateQueue.put(item);
        }
    }

    public void addControllersMessage(CanFrame item) throws InterruptedException {
        if (this.active) {
            this.controllersQueue.put(item);
        }
    }

    public void addDiagnosticMessage(CanFrame item) throws InterruptedException {
        if (this.active) {
            this.diagnosticQueue.put(item);
        }
    }

    public void addEhuMessage(CanFrame item) throws InterruptedException {
        if (this.active) {
            this.ehuQueue.put(item);
        }
    }

    /**
     * take blocks until a frame arrives. A thread blocked here is woken by an interrupt, such as
     * the one shutdownNow sends to executor threads.
     */
    public CanFrame takeBluetoothMessage() throws InterruptedException {
        return bluetoothQueue.take();
    }

    public CarButton takeButtonsMessage() throws InterruptedException  {
        return this.buttonsQueue.take();
    }

    public CanFrame takeBoardComputerMessage() throws InterruptedException  {
        return boardComputerQueue.take();
    }

    public CanFrame takeCanMessage() throws InterruptedException  {
        return canQueue.take();
    }

    public CanFrame takeClimateMessage() throws InterruptedException  {
        return this.climateQueue.take();
    }

    public CanFrame takeControllersMessage() throws InterruptedException  {
        return this.controllersQueue.take();
    }

    public CanFrame takeDiagnosticMessage() throws InterruptedException  {
        return this.diagnosticQueue.take();
    }

    public CanFrame takeEhuMessage() throws InterruptedException  {
        return this.ehuQueue.take();
    }

    /**
     * Accepted in every state, because the write task runs from start() until shutdown,
     * independent of pause and resume.
     */
    public void addRawBytes(byte[] byteArray) throws InterruptedException {
        // rawBytes can be added always
        rawBytesQueue.put(byteArray);
    }
    public byte[] takeRawBytes() throws InterruptedException {
        return rawBytesQueue.take();
    }

    /**
     * Registration happens before any task is submitted, and active is set only at the end. Until
     * every task has been submitted, add calls for the seven queues are still dropped.
     */
    public void resume() {
        // register data for events and start the message tasks and executors
        log.start("resume");
        if (!this.active) {
            log.verbose("Re-registering DiagnosticData for events");
            VehicleStateManager.getInstance().register();
            log.verbose("Re-registering ControllersData for events");
            CarStateManager.getInstance().register();
            log.verbose("Re-registering BCData for events");
            TripComputer.getInstance().register();
            log.verbose("Re-registering EHUData for events");
            EhuStateManager.getInstance().register();
            log.verbose("Re-registering ClimateData for events");
            ClimateState.getInstance().register();
            log.verbose("Re-registering PopupMessagesData for events");
            PopupMessageManager.getInstance().register();
            log.verbose("Re-registering ClimatePopupMenuData for events");
            ClimateMenu.getInstance().register();
            log.verbose("Re-registering BCPopupMenuData for events");
            BoardComputerMenu.getInstance().register();
            log.verbose("Re-registering SettingsPopupMenuData for events");
            SettingsMenu.getInstance().register();
            log.verbose("Re-registering AudioPopupMenuData for events");
            AudioMenu.getInstance().register();
            // A shut-down executor rejects new work, so one left over from pause is replaced
            // before the task is resubmitted.
            if (this.boardComputerExecutor.isShutdown()) {
                this.boardComputerExecutor = Executors.newSingleThreadExecutor();
            }
            this.boardComputerExecutor.execute(this.boardComputerTask);
            if (this.bluetoothExecutor.isShutdown()) {
                this.bluetoothExecutor = Executors.newSingleThreadExecutor();
            }
            this.bluetoothExecutor.execute(this.bluetoothTask);
            if (this.climateExecutor.isShutdown()) {
                this.climateExecutor = Executors.newSingleThreadExecutor();
            }
            this.climateExecutor.execute(this.climateTask);
            if (this.controllersExecutor.isShutdown()) {
                this.controllersExecutor = Executors.newSingleThreadExecutor();
            }
            this.controllersExecutor.execute(this.controllersTask);
            if (this.ehuExecutor.isShutdown()) {
                this.ehuExecutor = Executors.newSingleThreadExecutor();
            }
            this.ehuExecutor.execute(this.ehuTask);
            if (this.diagnosticExecutor.isShutdown()) {
                this.diagnosticExecutor = Executors.newSingleThreadExecutor();
            }
            this.diagnosticExecutor.execute(this.diagnosticTask);
            if (this.buttonsExecutor.isShutdown()) {
                this.buttonsExecutor = Executors.newSingleThreadExecutor();
            }
            this.buttonsExecutor.execute(this.buttonsTask);
            this.active = true;
            log.end();
        } else {
            log.end(LogLevel.ERROR, "Cannot resume QueueManager because it is already active");
        }
    }

    /**
     * active is cleared first, so new add calls are dropped while each queue is drained. Every
     * queue is drained before its task is stopped. Each drain can take about 10 seconds, so with
     * seven queues the worst case is roughly 70 seconds.
     */
    public void pause() {
        log.start("pause");
        if (this.active) {
            this.active = false;
            // drain and stop all group one tasks and executors
            this.awaitQueueDrain(this.boardComputerQueue, "board computer");
            if (this.boardComputerTask != null) {
                log.verbose("Stopping board computer messages task");
                this.boardComputerTask.stopTask();
            }
            if (this.boardComputerExecutor != null) {
                log.verbose("Shutting down board computer messages executor");
                // shutdownNow interrupts the worker thread, which releases a task still blocked in
                // a take call on an empty queue.
                this.boardComputerExecutor.shutdownNow();
            }
            this.awaitQueueDrain(this.bluetoothQueue, "bluetooth");
            if (this.bluetoothTask != null) {
                log.verbose("Stopping bluetooth messages task");
                this.bluetoothTask.stopTask();
            }
            if (this.bluetoothExecutor != null) {
                log.verbose("Shutting down bluetooth messages executor");
                this.bluetoothExecutor.shutdownNow();
            }
            this.awaitQueueDrain(this.climateQueue, "climate");
            if (this.climateTask != null) {
                log.verbose("Stopping climate messages task");
                this.climateTask.stopTask();
            }
            if (this.climateExecutor != null) {
                log.verbose("Shutting down climate messages executor");
                this.climateExecutor.shutdownNow();
            }
            this.awaitQueueDrain(this.controllersQueue, "controllers");
            if (this.controllersTask != null) {
                log.verbose("Stopping controllers messages task");
                this.controllersTask.stopTask();
            }
            if (this.controllersExecutor != null) {
                log.verbose("Shutting down controllers messages executor");
                this.controllersExecutor.shutdownNow();
            }
            this.awaitQueueDrain(this.ehuQueue, "EHU");
            if (this.ehuTask != null) {
                log.verbose("Stopping EHU messages task");
                this.ehuTask.stopTask();
            }
            if (this.ehuExecutor != null) {
                log.verbose("Shutting down EHU messages executor");
                this.ehuExecutor.shutdownNow();
            }
            this.awaitQueueDrain(this.diagnosticQueue, "diagnostic");
            if (this.diagnosticTask != null) {
                log.verbose("Stopping diagnostic messages task");
                this.diagnosticTask.stopTask();
            }
            if (this.diagnosticExecutor != null) {
                log.verbose("Shutting down diagnostic messages executor");
                this.diagnosticExecutor.shutdownNow();
            }
            this.awaitQueueDrain(this.buttonsQueue, "car buttons emulator");
            if (this.buttonsTask != null) {
                log.verbose("Stopping car buttons emulator task");
                this.buttonsTask.stopTask();
            }
            if (this.buttonsExecutor != null) {
                log.verbose("Shutting down car buttons emulator executor");
                this.buttonsExecutor.shutdownNow();
            }
            // unregister all data from events
            log.verbose("Unregistering DiagnosticData from events");
            // Unregistering comes only after every task has been stopped, mirroring resume, which
            // registers before any task starts.
            VehicleStateManager.getInstance().unregister();
            log.verbose("Unregistering ControllersData from events");
            CarStateManager.getInstance().unregister();
            log.verbose("Unregistering BCData from events");
            TripComputer.getInstance().unregister();
            log.verbose("Unregistering EHUData from events");
            EhuStateManager.getInstance().unregister();
            log.verbose("Unregistering ClimateData from events");
            ClimateState.getInstance().unregister();
            log.verbose("Unregistering PopupMessagesData from events");
            PopupMessageManager.getInstance().unregister();
            log.verbose("Unregistering ClimatePopupMenuData from events");
            ClimateMenu.getInstance().unregister();
            log.verbose("Unregistering BCPopupMenuData from events");
            BoardComputerMenu.getInstance().unregister();
            log.verbose("Unregistering SettingsPopupMenuData from events");
            SettingsMenu.getInstance().unregister();
            log.verbose("Unregistering AudioPopupMenuData from events");
            AudioMenu.getInstance().unregister();
            log.end();
        } else {
            log.end(LogLevel.ERROR, "Cannot pause QueueManager because it is already paused");
        }
    }

    /**
     * Can be called whether or not the manager is active. If it is active, pause runs first, so
     * the seven event-driven queues are drained and their tasks stopped before the serial side
     * goes down.
     */
    public void shutdown() {
        // stop all tasks and executors
        log.start("shutdown");
        if (this.active) {
            // stop all group one tasks and executors
            log.verbose("Pausing QueueManager before shutting down");
            this.pause();
        }
        // stop group two tasks and executors
        if (this.readTask != null) {
            log.verbose("Stopping read task");
            this.readTask.stopTask();
            // Besides resetting the shared protocol, ReadTask.reset replaces its 4096-byte read
            // buffer with a new one.
            this.readTask.reset();
        }
        if (this.readExecutor != null) {
            log.verbose("Shutting down read executor");
            this.readExecutor.shutdownNow();
        }
        if (this.writeTask != null) {
            log.verbose("Stopping write task");
            this.writeTask.stopTask();
            this.writeTask.reset();
        }
        if (this.writeExecutor != null) {
            log.verbose("Shutting down write executor");
            this.writeExecutor.shutdownNow();
        }
        // stop group three tasks and executors
        this.awaitQueueDrain(this.canQueue, "CAN adapter");
        // canQueue was drained just before this point for up to about 10 seconds. Anything still
        // queued after that is left behind when the task is stopped.
        if (this.canTask != null) {
            log.verbose("Stopping CAN adapter messages task");
            this.canTask.stopTask();
        }
        if (this.canExecutor != null) {
            log.verbose("Shutting down CAN adapter executor");
            this.canExecutor.shutdownNow();
        }

        log.end();
    }

    /**
     * Polls instead of blocking, so a queue that is already empty returns at once. Empty only
     * means every item has been taken, not that the consumer has finished with it. Example: three
     * items that are consumed within 2 seconds cause two sleeps, and the loop then sees an empty
     * queue and exits.
     */
    private void awaitQueueDrain(BlockingQueue<?> queue, String name) {
        // Caps the wait at 10 one-second sleeps, so a stalled consumer holds up pause or shutdown
        // by about 10 seconds per queue, not forever.
        int i = 10; // maximum number of waits before proceeding
        while (!queue.isEmpty()) {
            try {
                log.verbose("Waiting for the last ", name, " messages to be processed. Queue size is: ", queue.size());
                // wait approximately one second
                Thread.sleep(1000);
            } catch(InterruptedException ie) {
                // The interrupt is logged and swallowed, and the loop keeps waiting. Thread.sleep
                // clears the thread's interrupt status when it throws, so that status is not
                // carried past this method.
                log.warn("Interrupted exception occured while waiting for the last queue messages to be processed", ie);
            }
            // Counts down after every sleep, interrupted or not. Starting from 10, the tenth pass
            // brings i to 0 and the loop breaks even if items remain.
            i=i-1;
            if (i <= 0) {
                // limit reached, stop waiting
                break;
            }
        }
    }

    /**
     * Not gated on active and does not check whether the tasks are already running. Calling it
     * twice submits each task again, and on a single-thread executor the second run waits until
     * the first returns.
     */
    public void start() {
        log.start("start");
        // start the write, CAN adapter and read tasks and executors
        if (this.writeExecutor.isShutdown()) {
            this.writeExecutor = Executors.newSingleThreadExecutor();
        }
        // Submitted before the read task, so the writer is already taking from rawBytesQueue when
        // incoming data starts to be processed.
        this.writeExecutor.execute(this.writeTask);
        if (this.canExecutor.isShutdown()) {
            this.canExecutor = Executors.newSingleThreadExecutor();
        }
        this.canExecutor.execute(this.canTask);
        if (this.readExecutor.isShutdown()) {
            this.readExecutor = Executors.newSingleThreadExecutor();
        }
        this.readExecutor.execute(this.readTask);
        log.end();
    }

    /**
     * Dropped unless active, like the other queues served by tasks that resume starts.
     */
    public void addBluetoothMessage(CanFrame item) throws InterruptedException {
        if (this.active) {
            bluetoothQueue.put(item);
        }
    }

    /**
     * Button events are queued only while active. When paused, pause has already stopped the task
     * that takes from this queue.
     */
    public void addButtonMessage(CarButton item) throws InterruptedException {
        if (this.active) {
            buttonsQueue.put(item);
        }
    }
}
