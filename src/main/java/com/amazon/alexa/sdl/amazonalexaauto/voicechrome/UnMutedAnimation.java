/*
 * Hides the muted bar on the main thread when started. It has no outgoing animation, so stop
 * reports completion immediately.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class UnMutedAnimation implements AnimationStateLifecycle {

    @Override
    public void start(final AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alexaVoiceChromeFragment.getMutedBar().setVisibility(View.INVISIBLE);
                alexaVoiceChromeFragment.getMutedBar().invalidate();
            }
        });

    }

    @Override
    public void stop(StopAnimationListener listener) {
        // onFinished runs synchronously inside stop, so AnimationStateMachine starts the next
        // state before this call returns.
        if (listener != null) {
            listener.onFinished();
        }
    }

}
