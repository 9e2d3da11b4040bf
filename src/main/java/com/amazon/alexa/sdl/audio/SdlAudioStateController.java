/*
 * Keeps the audio state in one observable that starts at NOT_AUDIBLE by default; updates pass
 * through it, and readers get that same instance to follow each change.
 */
package com.amazon.alexa.sdl.audio;

import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.common.Observable;

public class SdlAudioStateController implements AudioStateController {
    private Observable<AudioState> mCurrentAudioStreamingState;

    /**
     * Lets tests supply their own observable, with its own starting state.
     */
    @VisibleForTesting
    SdlAudioStateController(Observable<AudioState> audioStateObservable) {
        mCurrentAudioStreamingState = audioStateObservable;
    }

    public SdlAudioStateController() {
        this(new Observable<>(AudioState.NOT_AUDIBLE));
    }

    @Override
    public Observable<AudioState> getAudioStateObservable() {
        return mCurrentAudioStreamingState;
    }

    @Override
    public void updateAudioState(AudioState state) {
        mCurrentAudioStreamingState.fire(state);
    }
}
