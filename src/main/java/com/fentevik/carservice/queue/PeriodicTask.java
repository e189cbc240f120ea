/*
 * Thread base that calls operate over and over until stopped. Each operate that returns resets the
 * retry budget to 20, and each exception other than InterruptedException uses one up. When the
 * budget runs out while still running, a SERVICE_STOP NotifyEvent is posted on the EventBus.
 * stopTask clears the flag and interrupts the thread, so an operate waiting in an interruptible
 * call exits.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.util.logging.Logger;

public abstract class PeriodicTask extends Thread {
    /**
     * Volatile because stopTask writes it from another thread while the loop reads it.
     */
    private volatile boolean running = false;
    private int retries = 20;

    protected abstract Logger getLogger();

    protected abstract void operate() throws Exception;

    public void stopTask() {
        getLogger().start("stopTask");
        running = false;
        getLogger().end();
        interrupt();
    }

    @Override
    public void run() {
        getLogger().start("run");
        running = true;

        while (running && (retries > 0)) {
            try {
                while (running) {
                    operate();
                    retries = 20;
                }
                getLogger().verbose("Breaking operation cycle because running is false");
            } catch (InterruptedException e) {
                getLogger().verbose(this.getClass().getSimpleName(), " was interrupted");
                running = false;
            } catch (Exception e) {
                getLogger().error("Exception while operating (attempt #" + retries + ") - breaking operation", e);
            }

            if (!running) {
                getLogger().end("Returning from ", this.getClass().getSimpleName(), " because running is false");
                return;
            }

            retries--;
        }

        if (running) {
            getLogger().end("Returning from ", this.getClass().getSimpleName(), " because of operation error and stopping service");
            EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.service.SERVICE_STOP"));
        } else {
            getLogger().end("Returning from ", this.getClass().getSimpleName(), " because running is false");
        }
    }
}
