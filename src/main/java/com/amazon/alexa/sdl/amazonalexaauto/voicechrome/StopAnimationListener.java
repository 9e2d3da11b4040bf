/*
 * Callback that an animation's stop calls when its outgoing animation finishes.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

public interface StopAnimationListener {
    void onFinished();
}
