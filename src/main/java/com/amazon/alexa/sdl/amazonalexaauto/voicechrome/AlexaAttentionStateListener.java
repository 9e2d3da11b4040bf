package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import com.amazon.alexa.sdl.common.Observable;

/**
 * Turns the voice client's attention events into the {@link AnimationState} the voice bar shows, fired on its
 * observable. The application holds one, which the application manager tells of each event.
 */
public class AlexaAttentionStateListener {
    private static final String TAG = AlexaAttentionStateListener.class.getSimpleName();

    private final Observable<AnimationState> mAttentionStateObservable = new Observable<>(AnimationState.IDLE);

    /**
     * @return the observable that fires the state to show on each attention event.
     */
    public Observable<AnimationState> getAttentionStateObservable() {
        return mAttentionStateObservable;
    }

    /** The microphone opened: LISTENING. */
    public void alexaStartedListening() {
        mAttentionStateObservable.fire(AnimationState.LISTENING);
    }

    /** The microphone closed without processing being reported: FINISHED_THINKING, which hides the bar. */
    public void alexaFinishedListening() {
        mAttentionStateObservable.fire(AnimationState.FINISHED_THINKING);
    }

    /** The recorded request is being processed: THINKING. */
    public void alexaStartedProcessing() {
        mAttentionStateObservable.fire(AnimationState.THINKING);
    }

    /** Processing ended: FINISHED_THINKING. */
    public void alexaFinishedProcessing() {
        mAttentionStateObservable.fire(AnimationState.FINISHED_THINKING);
    }

    /** Speech started: SPEAKING. */
    public void alexaStartedSpeaking() {
        mAttentionStateObservable.fire(AnimationState.SPEAKING);
    }

    /** Speech ended: IDLE. */
    public void alexaFinishedSpeaking() {
        mAttentionStateObservable.fire(AnimationState.IDLE);
    }
}
