package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.animation.AnimatorSet;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Base of the beam animations that repeat while they are current. A subclass builds {@link #mAnimatorSet} in the
 * runnable it gives, replays the set while {@link #mShouldReplayAlexaAnimation} is set and clears
 * {@link #mIsAnimationRunning} when a cycle ends without a replay. Stopping lets the current cycle finish.
 */
public abstract class BaseAlexaBarAnimation implements AnimationStateLifecycle {
    private static final String TAG = BaseAlexaBarAnimation.class.getSimpleName();

    /** How often a pending stop looks whether the last cycle has ended. */
    private static final long STOP_CHECK_INTERVAL_MILLISECONDS = 20;

    protected View mAlexaVoiceBar;
    protected Beam mAlexaVoiceBeam;
    protected Beam mAlexaVoiceBeamSecondary;
    protected Resources mResources;
    protected AnimatorSet mAnimatorSet;
    protected Runnable mRunnable;
    protected volatile boolean mShouldReplayAlexaAnimation;
    protected volatile boolean mIsAnimationRunning;

    /**
     * Takes the fragment's views and resources and makes the runnable that plays the animation. Subclasses post
     * {@link #mRunnable} to the main thread after calling this.
     */
    @Override
    public void start(AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        mAlexaVoiceBar = alexaVoiceChromeFragment.getBackgroundBar();
        mAlexaVoiceBeam = alexaVoiceChromeFragment.getBeam();
        mAlexaVoiceBeamSecondary = alexaVoiceChromeFragment.getBeamSecondary();
        mResources = mAlexaVoiceBar.getResources();
        mShouldReplayAlexaAnimation = true;
        mIsAnimationRunning = true;
        mRunnable = getAnimationRunnable();
    }

    /**
     * Stops replaying and calls the listener on the main thread once the cycle playing now has ended.
     */
    @Override
    public void stop(final StopAnimationListener listener) {
        mShouldReplayAlexaAnimation = false;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsAnimationRunning) {
                    mainHandler.postDelayed(this, STOP_CHECK_INTERVAL_MILLISECONDS);
                } else if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    /**
     * @return the runnable that sets up the views and starts {@link #mAnimatorSet}; run on the main thread.
     */
    public abstract Runnable getAnimationRunnable();
}
