/*
 * Wraps the owning CarStateManager's stopReverseGearApp call in a Runnable, logging start and end
 * with the manager's logger.
 */
package com.fentevik.carservice.menu;

class ReverseGearOffRunnable implements Runnable {

    final CarStateManager owner;

    ReverseGearOffRunnable(CarStateManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CarStateManager.log.start("reverseGearAppOffRunnable::run");
        owner.stopReverseGearApp();
        CarStateManager.log.end();
    }
}
