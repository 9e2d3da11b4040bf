package com.amazon.alexa.sdl;

import com.amazon.alexa.sdl.common.Observable;

/**
 * Follows the app's focus on the head unit and fires each change of {@link FocusState} on its
 * observable. HMI events count only once the connection is ready (after registration); before
 * that they are ignored. A state is fired only when it differs from the current one.
 */
public class SdlLifecycleController {
    private static final String TAG = SdlLifecycleController.class.getSimpleName();

    /**
     * The app's focus on the head unit.
     */
    public enum FocusState {
        /** Not started on the head unit since the app registered (or not registered at all). */
        NOT_LAUNCHED,
        /** The user left the app on the head unit (HMI_NONE after it had been launched). */
        USER_EXITED,
        /** The app is shown on the head unit (HMI_FULL or HMI_LIMITED). */
        IN_FOREGROUND,
        /** The app runs in the head unit's background (HMI_BACKGROUND). */
        IN_BACKGROUND
    }

    private final Observable<FocusState> mFocusStateObservable;
    private boolean mIsConnectionReady;
    private FocusState mFocusState;

    /**
     * Creates a controller in state NOT_LAUNCHED with no connection.
     */
    public SdlLifecycleController() {
        mFocusState = FocusState.NOT_LAUNCHED;
        mFocusStateObservable = new Observable<>(FocusState.NOT_LAUNCHED);
        mIsConnectionReady = false;
    }

    /**
     * @return the observable that fires each new focus state.
     */
    public Observable<FocusState> getFocusStateObservable() {
        return mFocusStateObservable;
    }

    /**
     * The app is registered and set up on the head unit; HMI events count from now on.
     */
    public synchronized void connectionReady() {
        mIsConnectionReady = true;
    }

    /**
     * The app reached HMI_FULL or HMI_LIMITED.
     */
    public void appInForeground() {
        moveTo(FocusState.IN_FOREGROUND, true);
    }

    /**
     * The app reached HMI_BACKGROUND.
     */
    public void appInBackground() {
        moveTo(FocusState.IN_BACKGROUND, true);
    }

    /**
     * The app reached HMI_NONE. This counts as the user exiting only if the app had been launched.
     */
    public void appNotActive() {
        boolean wasLaunched;
        synchronized (this) {
            wasLaunched = mFocusState != FocusState.NOT_LAUNCHED;
        }
        if (wasLaunched) {
            moveTo(FocusState.USER_EXITED, true);
        }
    }

    /**
     * The app is no longer registered (disconnect or stop): back to NOT_LAUNCHED, and HMI events
     * are ignored until the next {@link #connectionReady()}.
     */
    public void appUnregistered() {
        synchronized (this) {
            mIsConnectionReady = false;
        }
        moveTo(FocusState.NOT_LAUNCHED, false);
    }

    private void moveTo(FocusState newState, boolean needsConnection) {
        synchronized (this) {
            if ((needsConnection && !mIsConnectionReady) || newState == mFocusState) {
                return;
            }
            mFocusState = newState;
        }
        // Fired outside the lock: observers call back into the app.
        mFocusStateObservable.fire(newState);
    }
}
