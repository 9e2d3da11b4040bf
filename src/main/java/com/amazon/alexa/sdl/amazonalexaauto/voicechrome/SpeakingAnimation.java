/*
 * Shows a pulsing beam centered on the bar. The beam starts invisible, is scaled to a
 * resource-defined fraction of the screen width, then fades in and out in sequence. The set
 * repeats for as long as the base class's mShouldReplayAlexaAnimation flag stays set. The start
 * and stop lifecycle and the shared fields come from BaseAlexaBarAnimation.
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

public class SpeakingAnimation extends BaseAlexaBarAnimation {
    private static final String TAG = SpeakingAnimation.class.getSimpleName();

    @Override
    public void start(AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        super.start(alexaVoiceChromeFragment);
        // View changes must run on the main thread, so the base class's mRunnable is posted there
        // instead of run in place.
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
                mAlexaVoiceBeam.setVisibility(View.VISIBLE);
                mAlexaVoiceBeamSecondary.setVisibility(View.INVISIBLE);
                // Alpha starts at 0 so that the first animator, the fade-in, visibly rises from
                // nothing.
                mAlexaVoiceBeam.setAlpha(0f);
                mAlexaVoiceBeam.alignOn(Beam.RefPoint.CENTER, ScreenRefPoint.CENTER);
                TypedValue tv = new TypedValue();
                mResources.getValue(R.dimen.alexa_speaking_beam_animation_scale, tv, true);
                float scale = tv.getFloat();
                // The resource value is a fraction of the screen width, which getScale converts
                // into a scaleX factor for this view.
                float beamBarScale = mAlexaVoiceBeam.getScale(scale);
                mAlexaVoiceBeam.setScaleX(beamBarScale);
                createAnimatorSet();
                mAnimatorSet.start();
            }
        };
    }

    private void createAnimatorSet() {
        TypedValue opacity = new TypedValue();
        mAnimatorSet = new AnimatorSet();
        mResources.getValue(R.dimen.alexa_full_transparency, opacity, true);
        // Each float is copied into its animator before the shared TypedValue is overwritten by
        // the next getValue call.
        Animator fadeOutAnimator = mAlexaVoiceBeam.createAnimator("alpha", opacity.getFloat());
        fadeOutAnimator.setDuration(mResources.getInteger(R.integer.alexa_speaking_beam_fade_out_duration));

        mResources.getValue(R.dimen.alexa_full_opacity, opacity, true);
        Animator fadeInAnimator = mAlexaVoiceBeam.createAnimator("alpha", opacity.getFloat());
        fadeInAnimator.setDuration(mResources.getInteger(R.integer.alexa_speaking_beam_fade_in_duration));
        // The fade-in is created second but plays first, so each cycle goes from transparent to
        // full opacity and back.
        mAnimatorSet.playSequentially(new Animator[]{fadeInAnimator, fadeOutAnimator});
        mAnimatorSet.addListener(new SpeakingAnimation.Listener());
    }

    private final class Listener extends AnimatorListenerAdapter {
        private Listener() {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Restarting the finished set loops the pulse; clearing mIsAnimationRunning marks the
            // loop as done once replay is turned off.
            if (SpeakingAnimation.this.mShouldReplayAlexaAnimation) {
                animation.start();
            } else {
                SpeakingAnimation.this.mIsAnimationRunning = false;
            }

        }
    }
}
