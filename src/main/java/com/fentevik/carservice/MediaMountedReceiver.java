/*
 * Logs each media broadcast the service receives. Only the media-mounted action asks the service
 * to start its log dump; any other action is logged and ignored.
 */
package com.fentevik.carservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaMountedReceiver extends BroadcastReceiver {

    final CANService service;

    MediaMountedReceiver(CANService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        CANService.log.start("mediaMountedReceiver::onReceive");

        String action = intent.getAction();
        CANService.log.debug("Received media broadcast message, action: ", action);

        if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            service.startLogDump();
        }

        CANService.log.end();
    }
}
