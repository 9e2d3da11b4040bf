package com.amazon.alexa.sdl.lockscreen;

import com.amazon.alexa.sdl.common.Observable;

/**
 * Decides whether the phone's lock screen must be shown while driving.
 */
public interface LockScreenStatusController {

    /**
     * Whether the lock screen is shown.
     */
    enum LockScreenStatus {
        REQUIRED,
        OFF
    }

    /**
     * @return the latest status.
     */
    LockScreenStatus getCurrentLockScreenStatus();

    /**
     * @return the observable that receives the status while the app is active.
     */
    Observable<LockScreenStatus> getLockScreenStatusObservable();

    /**
     * Sets the status, telling observers when it changes.
     *
     * @param newLockStatus the new status.
     */
    void updateLockScreenStatus(LockScreenStatus newLockStatus);

    /**
     * Sets the status and tells observers even when it is unchanged.
     *
     * @param newLockStatus the new status.
     */
    void forceUpdateLockScreenStatus(LockScreenStatus newLockStatus);
}
