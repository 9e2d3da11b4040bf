package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

/**
 * What the voice bar shows in one {@link AnimationState}.
 */
public interface AnimationStateLifecycle {

    /**
     * Starts showing the state on the fragment's views. May be called on any thread.
     *
     * @param alexaVoiceChromeFragment the fragment holding the voice bar.
     */
    void start(AlexaVoiceChromeFragment alexaVoiceChromeFragment);

    /**
     * Stops showing the state and calls {@link StopAnimationListener#onFinished()} once, now or later, when it
     * has stopped.
     *
     * @param listener told when the state has stopped.
     */
    void stop(StopAnimationListener listener);
}
