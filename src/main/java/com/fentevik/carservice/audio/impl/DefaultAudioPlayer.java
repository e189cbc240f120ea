/*
 * Controls a media player by broadcasting the "com.android.music.musicservicecommand" action with
 * a string "command" extra, one broadcast per call. Play/pause, previous, next, pause and stop
 * each map to a command word. Fast forward and rewind have no such command and only log a warning.
 * The context given at construction is kept and used for every broadcast.
 */
package com.fentevik.carservice.audio.impl;

import android.content.Context;
import android.content.Intent;

import com.fentevik.carservice.audio.AudioPlayer;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Default audio player implementation
 */
public class DefaultAudioPlayer implements AudioPlayer {

    private static final Logger log = new Logger(DefaultAudioPlayer.class);

    private Context context;

    public DefaultAudioPlayer(Context context) {
        log.start("_constructor");
        this.context = context;
        log.end();
    }

    @Override
    public void stopFastForward() {
        // Does nothing but log at WARN level; the caller gets no exception or return value telling
        // it the command was ignored.
        log.start("stopFastForward");
        // command not supported
        log.end(LogLevel.WARN, "stopFastForward command is not supported by DefaultAudioPlayer");
    }

    @Override
    public void startFastForward() {
        log.start("startFastForward");
        // command not supported
        log.end(LogLevel.WARN, "startFastForward command is not supported by DefaultAudioPlayer");
    }

    @Override
    public void togglePlayPause() {
        log.start("toggleplaypause");
        // The command word sent is "togglepause", not the method's name.
        sendCommand("togglepause");
        log.end();
    }

    @Override
    public void startRewind() {
        log.start("startRewind");
        // command not supported
        log.end(LogLevel.WARN, "startRewindvList command is not supported by DefaultAudioPlayer");
    }

    @Override
    public void stopRewind() {
        log.start("stopRewind");
        // command not supported
        log.end(LogLevel.WARN, "stopRewind command is not supported by DefaultAudioPlayer");
    }

    @Override
    public void previous() {
        log.start("prev");
        sendCommand("previous");
        log.end();
    }

    @Override
    public void next() {
        log.start("next");
        sendCommand("next");
        log.end();
    }

    @Override
    public void pause() {
        log.start("pause");
        sendCommand("pause");
        log.end();
    }

    @Override
    public void stop() {
        log.start("stop");
        sendCommand("stop");
        log.end();
    }

    /**
     * The broadcast is not ordered and nothing reports whether any receiver acted on it; a null
     * context fails here at the first command, not in the constructor.
     */
    private void sendCommand(String value) {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", value);
        context.sendBroadcast(intent);
    }
}
