/*
 * Keeps one process-wide listener on the SDL lock screen status. A REQUIRED status starts
 * LockScreenActivity, and any other status sends the local unlock broadcast that
 * LockScreenActivity waits for to finish itself.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;
import android.content.Intent;

import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController;
import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController.LockScreenStatus;
import com.google.common.base.Optional;

/**
 *
 * A class used to show/hide the lockscreen based on the SDL lockscreen status.
 */
public final class SdlLockscreenController implements Observable.OnObserved<LockScreenStatus> {
    private static final String TAG = SdlLockscreenController.class.getSimpleName();

    /**
     * Filled in by the first getInstance call and never reset.
     */
    private static Optional<SdlLockscreenController> mInstance = Optional.absent();

    private final Context mContext;
    private final LockScreenStatusController mLockScreenStatusController;

    private SdlLockscreenController(Context context, LockScreenStatusController lockScreenStatusController) {
        mContext = context;
        mLockScreenStatusController = lockScreenStatusController;
        // Subscribing here means the instance starts reacting to status changes as soon as
        // getInstance first creates it.
        mLockScreenStatusController.getLockScreenStatusObservable().subscribe(TAG, this);
    }

    /**
     * Double-checked creation: only the first call's context and controller are used, and the
     * arguments of later calls are ignored.
     */
    public static SdlLockscreenController getInstance(Context context, LockScreenStatusController lockScreenStatusController) {
        if (!mInstance.isPresent()) {
            synchronized (SdlLockscreenController.class) {
                if (!mInstance.isPresent()) {
                    mInstance = Optional.of(new SdlLockscreenController(context, lockScreenStatusController));
                }
            }
        }
        return mInstance.get();
    }

    @Override
    public void notifyOf(LockScreenStatus lockScreenStatus) {
        // Only REQUIRED opens the screen; every other value, null included, takes the unlock
        // branch.
        if (LockScreenStatus.REQUIRED == lockScreenStatus) {
            Intent intent = new Intent(mContext, LockScreenActivity.class);
            // Needed because mContext need not be an Activity, and Android requires a new task
            // when an activity is started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else { // otherwise, tell our lockscreen to close
            LocalBroadcaster localBroadcaster = new LocalBroadcaster(mContext);
            localBroadcaster.broadcast(new Intent("com.amazon.alexa.sdl.UNLOCK_ACTION"));
        }
    }
}
