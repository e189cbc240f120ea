/*
 * Finishes the given activity when it gets a message whose what is 1. Every message, matching or
 * not, is then passed on to the base Handler.
 */
package com.fentevik.carservice;

import android.os.Handler;
import android.os.Message;

class DummyBrightnessHandler extends Handler {

    final DummyBrightnessActivity activity;

    DummyBrightnessHandler(DummyBrightnessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        if (msg.what == 1) {
            activity.finish();
        }

        super.handleMessage(msg);
    }
}
