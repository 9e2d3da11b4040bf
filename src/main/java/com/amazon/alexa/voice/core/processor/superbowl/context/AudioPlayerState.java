package com.amazon.alexa.voice.core.processor.superbowl.context;

/**
 * What the audio player is doing, as reported in playback context and events.
 */
public enum AudioPlayerState {
    /** Nothing played yet, or the queue was cleared. */
    IDLE("IDLE"),
    /** An item is playing. */
    PLAYING("PLAYING"),
    /** The current item is paused. */
    PAUSED("PAUSED"),
    /** The last item played to its end. */
    FINISHED("FINISHED"),
    /** Playback was stopped. */
    STOPPED("STOPPED");

    private final String mId;

    AudioPlayerState(String id) {
        mId = id;
    }

    /**
     * @return the id sent on the wire as {@code playerActivity}
     */
    public String getId() {
        return mId;
    }
}
