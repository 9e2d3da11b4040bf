package com.amazon.alexa.sdl.media;

import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.media.state.MediaState;
import com.google.common.base.Optional;

/**
 * Passes the voice client's media playback state to the head unit side: each change is fired on
 * the media state observable, which starts as NOT_PLAYING.
 */
public class SdlMediaController {
    private static final String TAG = SdlMediaController.class.getSimpleName();

    private final Observable<MediaState> mMediaStateObservable;

    /**
     * Creates a controller whose state is NOT_PLAYING.
     */
    public SdlMediaController() {
        mMediaStateObservable = new Observable<>(
                new MediaState(MediaState.PlaybackState.NOT_PLAYING, Optional.<String>absent()));
    }

    /**
     * @return the observable firing each media state; never holds null.
     */
    public Observable<MediaState> getMediaStateObservable() {
        return mMediaStateObservable;
    }

    /**
     * An audio item started or resumed playing.
     *
     * @param audioItemId the audio item.
     */
    public void mediaPlaying(String audioItemId) {
        mMediaStateObservable.fire(
                new MediaState(MediaState.PlaybackState.PLAYING, Optional.of(audioItemId)));
    }

    /**
     * An audio item was paused.
     *
     * @param audioItemId the audio item.
     */
    public void mediaPaused(String audioItemId) {
        mMediaStateObservable.fire(
                new MediaState(MediaState.PlaybackState.PAUSED, Optional.of(audioItemId)));
    }

    /**
     * Playback stopped.
     */
    public void mediaStopped() {
        mMediaStateObservable.fire(
                new MediaState(MediaState.PlaybackState.NOT_PLAYING, Optional.<String>absent()));
    }
}
