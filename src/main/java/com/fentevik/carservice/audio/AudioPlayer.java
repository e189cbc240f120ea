package com.fentevik.carservice.audio;

/**
 * Controls the music player chosen in the settings (see AudioPlayerFactory)
 */
public interface AudioPlayer {

    void startFastForward();

    void stopFastForward();

    void startRewind();

    void stopRewind();

    void togglePlayPause();

    void previous();

    void next();

    void pause();

    void stop();
}
