package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

/**
 * The states the voice bar shows. Each holds the one lifecycle that shows it. A state whose parent is another state
 * is entered only while its parent is current (AlexaVoiceChrome lets FINISHED_THINKING in from LISTENING as well);
 * a state that is its own parent can be entered from any state.
 */
public enum AnimationState {
    /** Nothing going on: the bar is hidden. */
    IDLE(null, new BarHidingAnimation()),
    /** The microphone is open: the whole bar is lit. */
    LISTENING(null, new ListeningAnimation()),
    /** The request is being processed: the beam grows and fades. */
    THINKING(LISTENING, new ThinkingAnimation()),
    /** Processing (or listening) ended: the bar is hidden again. */
    FINISHED_THINKING(THINKING, new BarHidingAnimation()),
    /** The answer is being spoken: the beam pulses. */
    SPEAKING(null, new SpeakingAnimation()),
    /** The wake word is off: the muted bar is shown. */
    MUTED(null, new MutedAnimation()),
    /** The wake word is on: the muted bar is hidden. */
    ENABLED(null, new UnMutedAnimation());

    private final AnimationState mParentAnimationState;
    private final AnimationStateLifecycle mLifecycle;

    AnimationState(AnimationState parent, AnimationStateLifecycle lifecycle) {
        mParentAnimationState = parent;
        mLifecycle = lifecycle;
    }

    /**
     * @return the state that must be current for this one to be entered; this state itself when it can be entered
     * from any state.
     */
    public AnimationState getParentAnimationState() {
        return mParentAnimationState == null ? this : mParentAnimationState;
    }

    /**
     * @return the lifecycle that shows this state; always the same instance.
     */
    public AnimationStateLifecycle getLifecycle() {
        return mLifecycle;
    }
}
