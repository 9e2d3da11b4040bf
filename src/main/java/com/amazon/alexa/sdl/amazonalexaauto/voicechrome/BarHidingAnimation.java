package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Hides the bar and both beams; the muted bar is left as it is. Nothing is animated, so stopping completes at once.
 */
class BarHidingAnimation implements AnimationStateLifecycle {

    @Override
    public void start(final AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alexaVoiceChromeFragment.getBackgroundBar().setVisibility(View.INVISIBLE);
                alexaVoiceChromeFragment.getBeam().setVisibility(View.INVISIBLE);
                alexaVoiceChromeFragment.getBeamSecondary().setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void stop(StopAnimationListener listener) {
        if (listener != null) {
            listener.onFinished();
        }
    }
}
