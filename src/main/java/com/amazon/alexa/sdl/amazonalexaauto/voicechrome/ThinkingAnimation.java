/*
 * Shows a beam that grows from a minimum to a maximum fraction of the screen width while fading
 * in, then fades out after a start delay. The three animators run together in one AnimatorSet,
 * which restarts for as long as the base class's replay flag stays set. The start and stop
 * lifecycle and the shared fields come from BaseAlexaBarAnimation.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import com.amazon.alexa.sdl.amazonalexaauto.R;

public class ThinkingAnimation extends BaseAlexaBarAnimation {
    private static final String TAG = ThinkingAnimation.class.getSimpleName();

    @Override
    public void start(AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        super.start(alexaVoiceChromeFragment);
        // Posted to the main looper because the runnable changes views.
        new Handler(Looper.getMainLooper()).post(mRunnable);
    }

    @Override
    public void stop(StopAnimationListener listener) {
        super.stop(listener);
    }

    @Override
    public Runnable getAnimationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mAlexaVoiceBar.setVisibility(View.VISIBLE);
                // Reset restores alpha 1, scaleX 1 and visibility but not translation, so the beam
                // is re-centered next.
                mAlexaVoiceBeam.reset();
                mAlexaVoiceBeam.alignOn(Beam.RefPoint.CENTER, ScreenRefPoint.CENTER);
                mAlexaVoiceBeamSecondary.setVisibility(View.INVISIBLE);
                createThinkingAnimation();
                mAnimatorSet.start();
            }
        };
    }

    private void createThinkingAnimation() {
        TypedValue opacity = new TypedValue();
        mResources.getValue(R.dimen.alexa_thinking_beam_animation_min_scale, opacity, true);
        // getScale divides by the unscaled layout width, so the min and max factors are absolute.
        // For example, a 1280-pixel screen with a 128-pixel view and portions of 0.1 and 0.5 gives
        // factors of 1.0 and 5.0.
        float minScale = mAlexaVoiceBeam.getScale(opacity.getFloat());
        // The minimum scale is applied now so that the scale animator grows from it rather than
        // from the value left by reset.
        mAlexaVoiceBeam.setScaleX(minScale);
        mResources.getValue(R.dimen.alexa_thinking_beam_animation_max_scale, opacity, true);
        float maxScale = mAlexaVoiceBeam.getScale(opacity.getFloat());
        mResources.getValue(R.dimen.alexa_full_opacity, opacity, true);
        Animator fadeInAnimator = mAlexaVoiceBeam.createAnimator("alpha", opacity.getFloat());
        fadeInAnimator.setDuration(mResources.getInteger(R.integer.alexa_thinking_beam_fade_in_duration));
        mResources.getValue(R.dimen.alexa_full_transparency, opacity, true);

        Animator fadeOutAnimator = mAlexaVoiceBeam.createAnimator("alpha", opacity.getFloat());
        fadeOutAnimator.setDuration(mResources.getInteger(R.integer.alexa_thinking_beam_fade_out_duration));
        // The start delay lets the fade-out overlap the growth and fade-in instead of cancelling
        // them at once.
        fadeOutAnimator.setStartDelay(mResources.getInteger(R.integer.alexa_thinking_beam_fade_out_start_delay));
        Animator scaleAnimator = mAlexaVoiceBeam.createAnimator("scaleX", maxScale);
        scaleAnimator.setDuration(mResources.getInteger(R.integer.alexa_thinking_beam_scale_duration));
        mAnimatorSet = new AnimatorSet();
        // Playing together means the fade-out delay alone decides when the fade-out begins within
        // each cycle.
        mAnimatorSet.playTogether(fadeInAnimator, scaleAnimator, fadeOutAnimator);
        mAnimatorSet.addListener(new ThinkingAnimation.ThinkingAnimationListener());
    }

    private class ThinkingAnimationListener extends AnimatorListenerAdapter {
        private ThinkingAnimationListener() {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Restarting the finished set repeats the whole grow-and-fade cycle; otherwise the
            // running flag is cleared.
            if (ThinkingAnimation.this.mShouldReplayAlexaAnimation) {
                animation.start();
            } else {
                ThinkingAnimation.this.mIsAnimationRunning = false;
            }

        }
    }
}
