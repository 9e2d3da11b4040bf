/*
 * Follows the telephony call state, keeping an in-call flag and an observable that is true while
 * the phone rings or is off-hook. It also releases a deferred AUDIBLE streaming state once the
 * phone goes idle. Other code arms that deferral with setPendingHmiAudibleState. On the next idle,
 * updatePendingAudibleState clears it and sends AUDIBLE to the listener. setAvsSdlListener must
 * run before any idle transition with a pending state, because the listener is dereferenced
 * without a check.
 */
package com.amazon.alexa.sdl.vox.comms;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.amazon.alexa.sdl.AvsSdlListener;
import com.amazon.alexa.sdl.SdlAudioStreamingState;
import com.amazon.alexa.sdl.common.Observable;
import com.google.common.base.Preconditions;

public class PhoneStateAwareHmiStateManager extends PhoneStateListener {
    /**
     * Both flags are volatile, so a write made on one thread is seen by a read on another.
     */
    private volatile boolean isInCall;
    private volatile boolean hasPendingAudibleState;
    private static final String TAG = PhoneStateAwareHmiStateManager.class.getSimpleName();
    /**
     * Starts false; observers see true on ringing or off-hook and false on idle.
     */
    private final Observable<Boolean> mUserIsInCallOrBeingCalled = new Observable<>(false);
    private AvsSdlListener avsSdlListener = null;

    private void updatePendingAudibleState() {
        if (this.hasPendingAudibleState) {
            // The flag is cleared before notifying, so one pending request yields one AUDIBLE
            // notification and later idle transitions send nothing.
            setPendingHmiAudibleState(false);
            avsSdlListener.onAudioStreamingState(SdlAudioStreamingState.AUDIBLE);
        }

    }

    public Observable<Boolean> getUserIsInCallOrBeingCalled() {
        return this.mUserIsInCallOrBeingCalled;
    }

    @VisibleForTesting
    boolean hasPendingHmiAudibleState() {
        return this.hasPendingAudibleState;
    }

    public boolean isInCall() {
        return this.isInCall;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing reports the user as being called but leaves isInCall
        // unchanged; only off-hook sets it.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            setInCall(false);
            // The in-call flag is already false when the listener hears AUDIBLE and before
            // observers are told the call ended.
            updatePendingAudibleState();
            this.mUserIsInCallOrBeingCalled.fire(false);
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            setInCall(true);
            this.mUserIsInCallOrBeingCalled.fire(true);
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            this.mUserIsInCallOrBeingCalled.fire(true);
        }
    }

    public void setAvsSdlListener(AvsSdlListener listener) {
        this.avsSdlListener = Preconditions.checkNotNull(listener);
    }

    public void setInCall(boolean isInCall) {
        this.isInCall = isInCall;
    }

    public void setPendingHmiAudibleState(boolean hasPendingHmiAudibleState) {
        this.hasPendingAudibleState = hasPendingHmiAudibleState;
    }
}
