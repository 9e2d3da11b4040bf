/*
 * Keeps the latest lock-screen status it is given and republishes it through an observable only
 * while the application state is ACTIVE. Every update overwrites the saved status, whatever the
 * app state; when the app becomes ACTIVE, onApplicationStateChanged fires the saved status so
 * observers catch up on anything that changed while the app was not active. updateLockScreenStatus
 * skips firing when the observable last fired that same status, while forceUpdateLockScreenStatus
 * fires whenever the app is ACTIVE.
 */
package com.amazon.alexa.sdl.lockscreen;

import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.common.Observable;
import com.google.common.base.Optional;

/**
 * An implementation of {@link LockScreenStatusController} that is based on the data returned by SDL interface.
 */
public class SdlLockScreenStatusController implements LockScreenStatusController, ApplicationStateTracker.ApplicationStateChangeListener {

  private static final String TAG = SdlLockScreenStatusController.class.getSimpleName();

  private Observable<LockScreenStatus> mCurrentLockScreenState;

  private LockScreenStatus mSavedLockScreenStatus;

  /**
   * Null until onApplicationStateChanged or setCurrentAppState runs; null never equals ACTIVE, so
   * no status is fired before the first app-state change.
   */
  private ApplicationStateTracker.ApplicationState mCurrentAppState;

  /**
   * Constructor that can be used for unit testing.
   */
  @VisibleForTesting
  SdlLockScreenStatusController(Observable<LockScreenStatus> observable) {
    mCurrentLockScreenState = observable;
    // Seeds the saved status from the observable, so getCurrentLockScreenStatus has a value before
    // any update arrives.
    mSavedLockScreenStatus = observable.getLastDataFired();
  }

  private static Optional<SdlLockScreenStatusController> instance = Optional.absent();

  public static SdlLockScreenStatusController getInstance() {
    if (!instance.isPresent()) {
      synchronized (SdlLockScreenStatusController.class) {
        if (!instance.isPresent()) {
          // The shared instance's observable starts at OFF, which therefore is also the initial
          // saved status.
          instance = Optional.of(new SdlLockScreenStatusController(
                  new Observable<>(LockScreenStatus.OFF)));
        }
      }
    }
    return instance.get();
  }

  @Override
  public void forceUpdateLockScreenStatus(LockScreenStatus newLockStatus) {
    mSavedLockScreenStatus = newLockStatus;
    if (mCurrentAppState == ApplicationStateTracker.ApplicationState.ACTIVE) {
      mCurrentLockScreenState.fire(newLockStatus);
    }
  }

  @Override
  public LockScreenStatus getCurrentLockScreenStatus() {
    return mSavedLockScreenStatus;
  }

  @Override
  public Observable<LockScreenStatus> getLockScreenStatusObservable() {
    return mCurrentLockScreenState;
  }

  @Override
  public void onApplicationStateChanged(ApplicationStateTracker.ApplicationState newAppState) {
    mCurrentAppState = newAppState;
    if (newAppState == ApplicationStateTracker.ApplicationState.ACTIVE) {
      // Fires even if this equals the last fired value, so observers are re-notified on every
      // transition into ACTIVE.
      mCurrentLockScreenState.fire(mSavedLockScreenStatus);
    }
  }

  @VisibleForTesting
  void setCurrentAppState(ApplicationStateTracker.ApplicationState newAppState) {
    mCurrentAppState = newAppState;
  }

  @Override
  public void updateLockScreenStatus(LockScreenStatus newLockStatus) {
    mSavedLockScreenStatus = newLockStatus;
    // Example: saved ON after firing ON, then update ON while ACTIVE: no fire; update OFF while
    // ACTIVE: fires OFF.
    if (mCurrentLockScreenState.getLastDataFired() != newLockStatus &&
            mCurrentAppState == ApplicationStateTracker.ApplicationState.ACTIVE) {
      mCurrentLockScreenState.fire(newLockStatus);
    }
  }
}
