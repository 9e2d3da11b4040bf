package com.amazon.alexa.sdl.audio;

import com.amazon.alexa.sdl.common.Observable;

/**
 * Holds whether the head unit currently plays this app's audio.
 */
public interface AudioStateController {

    /**
     * The head unit's audio state for this app.
     */
    enum AudioState {
        AUDIBLE,
        ATTENUATED,
        NOT_AUDIBLE
    }

    /**
     * @return the observable that fires each new audio state.
     */
    Observable<AudioState> getAudioStateObservable();

    /**
     * Sets the audio state and fires it.
     *
     * @param state the new audio state.
     */
    void updateAudioState(AudioState state);
}
