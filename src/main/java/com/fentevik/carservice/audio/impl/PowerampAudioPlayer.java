/*
 * Drives an external player by starting its command service with an explicit Intent that carries
 * an action, a target package and an integer "cmd" extra. Each AudioPlayer method maps to one
 * fixed code. Fast forward and rewind use separate codes for start and stop, so callers must send
 * both.
 */
package com.fentevik.carservice.audio.impl;

import android.content.Context;
import android.content.Intent;

import com.fentevik.carservice.audio.AudioPlayer;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Audio player implementation for Poweramp.
 */
public class PowerampAudioPlayer implements AudioPlayer {

    private static final Logger log = new Logger(PowerampAudioPlayer.class);

    private Context context;

    public PowerampAudioPlayer(Context context) {
        log.start("_constructor");
        this.context = context;
        log.end();
    }

    @Override
    public void stopFastForward() {
        log.start("stopFastForward");
        // Only the code differs between methods; it is passed unchanged as the "cmd" extra, for
        // example 11 here and 10 in startFastForward.
        sendCommand(11);
        log.end();
    }

    @Override
    public void startFastForward() {
        log.start("startFastForward");
        sendCommand(10);
        log.end();
    }

    @Override
    public void togglePlayPause() {
        log.start("toggleplaypause");
        sendCommand(1);
        log.end();
    }

    @Override
    public void startRewind() {
        log.start("startRewind");
        sendCommand(12);
        log.end();
    }

    @Override
    public void stopRewind() {
        log.start("stopRewind");
        sendCommand(13);
        log.end();
    }

    @Override
    public void previous() {
        log.start("prev");
        sendCommand(5);
        log.end();
    }

    @Override
    public void next() {
        log.start("next");
        sendCommand(4);
        log.end();
    }

    @Override
    public void pause() {
        log.start("pause");
        sendCommand(2);
        log.end();
    }

    @Override
    public void stop() {
        log.start("stop");
        sendCommand(14);
        log.end();
    }

    // Sends a command code to the Poweramp API service
    private void sendCommand(int api_command) {
        // setPackage makes the intent explicit, so only the named package's service can handle it.
        Intent intent = new Intent("com.maxmpz.audioplayer.API_COMMAND")
                .setPackage("com.maxmpz.audioplayer")
                .putExtra("cmd", api_command);
        // startService returns null when no matching service exists, and that result is ignored,
        // so a missing target fails silently.
        context.startService(intent);
    }
}
