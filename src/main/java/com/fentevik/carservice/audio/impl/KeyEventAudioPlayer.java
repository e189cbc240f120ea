/*
 * Emulates hardware media buttons by sending ordered ACTION_MEDIA_BUTTON broadcasts that carry a
 * KeyEvent. One-shot commands (play/pause, previous, next, pause, stop) send a down event followed
 * by an up event. Fast forward and rewind are split across two calls: start sends only the down
 * event and stop sends only the up event, so the key counts as held between them and callers must
 * pair each start with its stop. Every event has its down time equal to its event time and a
 * repeat count of zero.
 */
package com.fentevik.carservice.audio.impl;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.fentevik.carservice.audio.AudioPlayer;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Audio player implementation fot this application that uses
 * android.intent.action.MEDIA_BUTTON intent with KeyEvent extra containing decoded hard key.
 */
public class KeyEventAudioPlayer implements AudioPlayer {

    private static final Logger log = new Logger(KeyEventAudioPlayer.class);

    private Context context;

    public KeyEventAudioPlayer(Context context) {
        log.start("_constructor");
        this.context = context;
        log.end();
    }

    @Override
    public void stopFastForward() {
        log.start("stopFastForward");
        // The up event gets a fresh timestamp of its own, not the down time from the matching
        // start call, and nothing checks that a down was sent first.
        sendKeyUp(SystemClock.uptimeMillis(), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        log.end();
    }

    @Override
    public void startFastForward() {
        log.start("startFastForward");
        sendKeyDown(SystemClock.uptimeMillis(), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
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
        sendKeyDown(SystemClock.uptimeMillis(), KeyEvent.KEYCODE_MEDIA_REWIND);
        log.end();
    }

    @Override
    public void stopRewind() {
        log.start("stopRewind");
        sendKeyUp(SystemClock.uptimeMillis(), KeyEvent.KEYCODE_MEDIA_REWIND);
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

    /**
     * Example: with uptime at 5000 ms the down event is stamped 5000 and the up event 5001,
     * keeping the up strictly after the down.
     */
    private void sendKeyPress(int keyCode) {
        long eventTime = SystemClock.uptimeMillis();
        sendKeyDown(eventTime, keyCode);
        sendKeyUp(eventTime + 1, keyCode);
    }

    private void sendKeyUp(long eventTime, int keyCode) {
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        // Ordered broadcast with no required permission: receivers get it one at a time, and one
        // may abort it before the others see it.
        context.sendOrderedBroadcast(intent, null);
    }

    private void sendKeyDown(long eventTime, int keyCode) {
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        context.sendOrderedBroadcast(intent, null);
    }
}
