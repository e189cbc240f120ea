/*
 * Sends media key events straight to the system through AudioManager.dispatchMediaKeyEvent instead
 * of broadcasting them. The AudioManager is fetched once in the constructor and the context is not
 * kept. One-shot commands dispatch a down event and then an up event. Fast forward and rewind send
 * the down in the start method and the up in the stop method, so each start needs its matching
 * stop. Every timestamp is taken one millisecond before the current uptime.
 */
package com.fentevik.carservice.audio.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.fentevik.carservice.audio.AudioPlayer;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Audio player implementation fot this application that uses
 * AudioManager.dispatchMediaKeyEvent() API introduced in Android KitKat.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatAudioPlayer implements AudioPlayer {

    private static final Logger log = new Logger(KitKatAudioPlayer.class);

    private AudioManager audioManager;

    public KitKatAudioPlayer(Context context) {
        log.start("_constructor");
        // Resolved once here; every dispatch below goes through this single reference.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        log.end();
    }

    @Override
    public void stopFastForward() {
        log.start("stopFastForward");
        // Stop dispatches only an up event with its own timestamp; it does not check that the
        // matching down was ever sent.
        dispatchKeyUp(SystemClock.uptimeMillis() - 1, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        log.end();
    }

    @Override
    public void startFastForward() {
        log.start("startFastForward");
        dispatchKeyDown(SystemClock.uptimeMillis() - 1, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        log.end();
    }

    @Override
    public void togglePlayPause() {
        log.start("toggleplaypause");
        sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        log.end();
    }

    @Override
    public void startRewind() {
        log.start("startRewind");
        dispatchKeyDown(SystemClock.uptimeMillis() - 1, KeyEvent.KEYCODE_MEDIA_REWIND);
        log.end();
    }

    @Override
    public void stopRewind() {
        log.start("stopRewind");
        dispatchKeyUp(SystemClock.uptimeMillis() - 1, KeyEvent.KEYCODE_MEDIA_REWIND);
        log.end();
    }

    @Override
    public void previous() {
        log.start("prev");
        sendKeyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        log.end();
    }

    @Override
    public void next() {
        log.start("next");
        sendKeyPress(KeyEvent.KEYCODE_MEDIA_NEXT);
        log.end();
    }

    @Override
    public void pause() {
        log.start("pause");
        sendKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);
        log.end();
    }

    @Override
    public void stop() {
        log.start("stop");
        sendKeyPress(KeyEvent.KEYCODE_MEDIA_STOP);
        log.end();
    }

    private void sendKeyPress(int keyCode) {
        // Example: with uptime at 5000 ms the down event is stamped 4999 and the up event 5000, so
        // neither timestamp lies after the current uptime.
        long eventTime = SystemClock.uptimeMillis() - 1;
        dispatchKeyDown(eventTime, keyCode);
        dispatchKeyUp(eventTime + 1, keyCode);
    }

    private void dispatchKeyUp(long eventTime, int keyCode) {
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
        // The event goes to the system directly, with no ordering or permission argument as in the
        // broadcast-based player.
        audioManager.dispatchMediaKeyEvent(event);
    }

    private void dispatchKeyDown(long eventTime, int keyCode) {
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
        audioManager.dispatchMediaKeyEvent(event);
    }
}
