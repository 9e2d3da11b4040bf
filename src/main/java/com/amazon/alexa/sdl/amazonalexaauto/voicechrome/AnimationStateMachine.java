/*
 * Serializes animation transitions: a requested state starts only after the current state's
 * lifecycle reports through its StopAnimationListener that it has stopped. The current and pending
 * states are read and written only while holding this object's lock, including inside that
 * callback.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

public class AnimationStateMachine {
    private final AlexaVoiceChromeFragment mFragment;
    private AnimationState mState = AnimationState.IDLE;
    private AnimationState mNextState = null;

    public AnimationStateMachine(AlexaVoiceChromeFragment fragment) {
        this.mFragment = fragment;
    }

    public synchronized AnimationStateLifecycle getCurrentLifecycle() {
        return this.mState.getLifecycle();
    }

    public synchronized boolean isCurrentAnimation(AnimationState comparisonState) {
        return this.mState == comparisonState;
    }

    public synchronized void setAnimationState(final AnimationState state) {
        // A non-null mNextState means a stop is still outstanding. Later requests only replace the
        // target, so requesting IDLE, then THINKING, then SPEAKING before the stop finishes starts
        // only SPEAKING. A lifecycle that calls onFinished synchronously, such as
        // UnMutedAnimation, swaps the state within this call; the lock is reentrant.
        boolean wasAnimationStarting = this.mNextState != null;
        if (this.mState != state || wasAnimationStarting) {
            this.mNextState = state;
            if (!wasAnimationStarting) {
                this.mState.getLifecycle().stop(new StopAnimationListener() {
                    @Override
                    public void onFinished() {
                        synchronized (AnimationStateMachine.this) {
                            AnimationStateMachine.this.mState = AnimationStateMachine.this.mNextState;
                            AnimationStateMachine.this.mNextState = null;
                            AnimationStateMachine.this.mState.getLifecycle().start(AnimationStateMachine.this.mFragment);
                        }
                    }
                });
            }
        }
    }
}
