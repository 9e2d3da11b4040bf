package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows the muted bar, which stays until the wake word is turned on again. Stopping completes at once.
 */
class MutedAnimation implements AnimationStateLifecycle {

    @Override
    public void start(final AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alexaVoiceChromeFragment.getMutedBar().setVisibility(View.VISIBLE);
                alexaVoiceChromeFragment.getMutedBar().invalidate();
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
