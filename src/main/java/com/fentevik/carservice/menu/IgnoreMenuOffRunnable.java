/*
 * Runnable that turns off its PopupMenu owner's ignoring flag, wrapped in the owner's logger start
 * and end calls.
 */
package com.fentevik.carservice.menu;

class IgnoreMenuOffRunnable implements Runnable {

    final PopupMenu owner;

    IgnoreMenuOffRunnable(final PopupMenu owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getLogger().start("ignoreMenuOffRunnable::run");
        owner.ignoring = false;
        owner.getLogger().end();
    }
}
