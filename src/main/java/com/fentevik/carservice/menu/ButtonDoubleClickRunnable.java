/*
 * Acts on a pending steering-wheel button press held by a CarStateManager. Under the manager's
 * wheelLock it reads the stored button index, skips to the previous or next track through the
 * audio player, shows a toast, and clears the pending index.
 */
package com.fentevik.carservice.menu;

import com.fentevik.carservice.audio.AudioPlayerFactory;

class ButtonDoubleClickRunnable implements Runnable {

    final CarStateManager owner;

    ButtonDoubleClickRunnable(CarStateManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CarStateManager.log.start("buttonDblClickRunnable::run");

        // Holding the shared wheelLock makes the read, the track switch and the clearing of
        // pendingClickButton one step with respect to other code that locks on it.
        synchronized (CarStateManager.wheelLock) {
            if (owner.pendingClickButton != null) {
                CarStateManager.log.debug("buttonDblClickIndex: ", owner.pendingClickButton);
                // Indexes 12 and 20 select the previous track, and 11 and 19 the next; any other
                // index is cleared without action.
                if (owner.pendingClickButton == 12 || owner.pendingClickButton == 20) {
                    CarStateManager.log.debug("Switching music to the previous track");
                    AudioPlayerFactory.getInstance(owner.service).previous();
                    owner.showToast("Left or wheel-down button single-press processed");
                } else if (owner.pendingClickButton == 11 || owner.pendingClickButton == 19) {
                    CarStateManager.log.debug("Switching music to the next track");
                    AudioPlayerFactory.getInstance(owner.service).next();
                    owner.showToast("Right or wheel-up button single-press processed");
                }
                // The index is cleared in every branch, including unknown indexes, so a second run
                // with no new press does nothing.
                owner.pendingClickButton = null;
            }
        }

        CarStateManager.log.end();
    }
}
