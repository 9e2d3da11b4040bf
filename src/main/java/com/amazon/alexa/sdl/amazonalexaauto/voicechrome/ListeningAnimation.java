/*
 * Shows the listening state on the voice bar. The start method posts work to the main thread,
 * which shows the background bar and places the two beams at opposite edges of the screen. The
 * stop method reports completion at once, because no animation is left running.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Lights the bar with a beam at each end. Nothing is animated, so stopping completes at once.
 */
class ListeningAnimation implements AnimationStateLifecycle {

    @Override
    public void start(final AlexaVoiceChromeFragment alexaVoiceChromeFragment) {
        // Posted to the main looper because start may be called on any thread, and Android views
        // must be changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Beam beam = alexaVoiceChromeFragment.getBeam();
                Beam beamSecondary = alexaVoiceChromeFragment.getBeamSecondary();
                alexaVoiceChromeFragment.getBackgroundBar().setVisibility(View.VISIBLE);
                beam.reset();
                // The primary beam's left point goes on the screen's left edge and the secondary
                // beam's right point on the right edge.
                beam.alignOn(Beam.RefPoint.LEFT, ScreenRefPoint.LEFT);
                beamSecondary.reset();
                beamSecondary.alignOn(Beam.RefPoint.RIGHT, ScreenRefPoint.RIGHT);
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
