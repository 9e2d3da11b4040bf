package com.amazon.alexa.sdl;

import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;

/**
 * Debounces head-unit buttons: after an accepted press, further presses are refused until the
 * interaction it started ends ({@link #setButtonNotPressed()}) or a short time has passed, so a
 * press whose interaction never reports its end (seek, play, the wake-word toggle) does not block
 * later buttons.
 */
public class ButtonPressedState {
    private static final String TAG = ButtonPressedState.class.getSimpleName();

    /**
     * How long a press blocks further presses unless cleared earlier.
     */
    @VisibleForTesting
    static final long PRESS_EXPIRY_IN_MS = 1000;

    private boolean mIsPressed;
    private long mPressedAtMs;

    /**
     * Creates a state with no button pressed.
     */
    public ButtonPressedState() {
        mIsPressed = false;
    }

    /**
     * @return true when no press is pending, or the pending press is older than the expiry.
     */
    public synchronized boolean isButtonClickable() {
        return !mIsPressed || SystemClock.elapsedRealtime() - mPressedAtMs >= PRESS_EXPIRY_IN_MS;
    }

    /**
     * Marks a button as pressed now.
     */
    public synchronized void setButtonPressed() {
        mIsPressed = true;
        mPressedAtMs = SystemClock.elapsedRealtime();
    }

    /**
     * Clears the pending press, so the next press is accepted.
     */
    public synchronized void setButtonNotPressed() {
        mIsPressed = false;
    }
}
