package com.amazon.alexa.sdl.media.state;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * The playback state of the voice client's media player and the audio item it concerns.
 */
public class MediaState {
    private static final String TAG = MediaState.class.getSimpleName();

    /**
     * Whether media is playing.
     */
    public enum PlaybackState {
        PLAYING,
        PAUSED,
        NOT_PLAYING
    }

    private final PlaybackState mPlaybackState;
    private final Optional<String> mAudioItemId;

    /**
     * @param playbackState the playback state.
     * @param audioItemId the audio item; present for PLAYING and PAUSED.
     */
    public MediaState(PlaybackState playbackState, Optional<String> audioItemId) {
        mPlaybackState = Preconditions.checkNotNull(playbackState);
        mAudioItemId = Preconditions.checkNotNull(audioItemId);
    }

    /**
     * @return the playback state.
     */
    public PlaybackState getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * @return the audio item the state concerns.
     */
    public Optional<String> getAudioItemId() {
        return mAudioItemId;
    }

    @Override
    public String toString() {
        return "MediaState{" + mPlaybackState + ", " + mAudioItemId + "}";
    }
}
