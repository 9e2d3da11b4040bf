package com.amazon.alexa.voice.core;

/**
 * The state of the player that plays the voice service's media on the device.
 */
public interface AudioPlayer {
    /**
     * @return true when nothing has been played yet or the player was stopped
     */
    boolean isIdle();

    /**
     * @return true while an item is playing
     */
    boolean isPlaying();

    /**
     * @return true while the current item is paused
     */
    boolean isPaused();

    /**
     * @return true once the current item has played to its end
     */
    boolean isEnded();

    /**
     * @return the position in the current item, in milliseconds
     */
    long getCurrentPosition();
}
