/*
 * Wraps the owning CarStateManager's launchReverseGearApp call in a Runnable, logging start and
 * end with the manager's logger.
 */
package com.fentevik.carservice.menu;

class ReverseGearOnRunnable implements Runnable {

    final CarStateManager owner;

    ReverseGearOnRunnable(CarStateManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CarStateManager.log.start("reverseGearAppOnRunnable::run");
        owner.launchReverseGearApp();
        CarStateManager.log.end();
    }
}
