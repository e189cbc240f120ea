/*
 * Builds and caches one AudioPlayer for the whole process, choosing its implementation from the
 * "audio_player_control_mode" preference. getInstance creates the player on its first call, using
 * double-checked locking on a shared lock, and every later call returns the cached player whatever
 * context it passes. reset clears the cache under the same lock, so the next getInstance reads the
 * preference again. A changed setting has no effect until reset is called.
 */
package com.fentevik.carservice.audio;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fentevik.carservice.audio.impl.DefaultAudioPlayer;
import com.fentevik.carservice.audio.impl.KeyEventAudioPlayer;
import com.fentevik.carservice.audio.impl.KitKatAudioPlayer;
import com.fentevik.carservice.audio.impl.PowerampAudioPlayer;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Factory class for audio player manager
 */
public class AudioPlayerFactory {

    private static final Logger log = new Logger(AudioPlayerFactory.class);

    // The AudioPlayer instance for this app
    private volatile static AudioPlayer instance = null;
    // Lock object for synchronizing
    private static final Object lock = new Object();

    /**
     * Gets the AudioPlayer instance for this app
     *
     * @param context context
     * @return audioPlayer
     */
    public static AudioPlayer getInstance(Context context) {

        // The unlocked check keeps the common path free of locking; volatile on instance makes a
        // player created by another thread fully visible here.
        if (instance == null) {
            synchronized (lock) {
                // Checked again inside the lock because another thread may have created the player
                // while this one waited; without it, two players could be built.
                if (instance == null) {
                    instance = createAudioPlayer(context);
                }
            }
        }
        return instance;
    }

    private static AudioPlayer createAudioPlayer(Context context) {

        log.start("getInstanceInternal");
        // Missing preference yields "default_1", so a fresh install gets the broadcast-command
        // player.
        String audioPlayerControlMode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("audio_player_control_mode", "default_1");

        log.debug("Got audioPlayerControlMode from settings: ", audioPlayerControlMode);

        if ("default_1".equals(audioPlayerControlMode)) {
            log.end("Returning DefaultAudioPlayer");
            return new DefaultAudioPlayer(context);
        }
        // Mode "default_2" picks by API level: KitKat or later gets the AudioManager-based player,
        // older devices get the media-button broadcast player.
        if ("default_2".equals(audioPlayerControlMode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                log.end("Returning KitKatAudioPlayer");
                return new KitKatAudioPlayer(context);
            }
            else {
                log.end("Returning KeyEventAudioPlayer");
                return new KeyEventAudioPlayer(context);
            }
        }
        else {
            // Any other value, including an unknown or misspelled mode, falls through to the
            // player that starts the external command service.
            log.end("Returning PowerampAudioPlayer");
            return new PowerampAudioPlayer(context);
        }
    }

    /**
     * Resets the AudioPlayer instance
     */
    public static void reset() {
        log.start("reset");

        synchronized (lock) {
            // Only drops the reference; the old player is not released, and callers still holding
            // it can keep using it.
            instance = null;
            log.debug("AudioPlayer instance has been reset");
        }

        log.end();
    }
}
