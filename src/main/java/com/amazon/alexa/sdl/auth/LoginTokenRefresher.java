package com.amazon.alexa.sdl.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

/**
 * Refreshes the sign-in access token at a fixed period while started, so the voice client never
 * uses an expired token during a drive.
 */
public class LoginTokenRefresher {
    private static final String TAG = LoginTokenRefresher.class.getSimpleName();

    private final Runnable mRefreshAction;
    private final long mPeriodMillis;
    private final Handler mHandler;
    private final Runnable mPeriodicRefresh;
    private boolean mIsStarted;

    /**
     * @param refreshAction refreshes the token once
     * @param periodMillis the time between two refreshes
     */
    public LoginTokenRefresher(Runnable refreshAction, long periodMillis) {
        mRefreshAction = Preconditions.checkNotNull(refreshAction);
        mPeriodMillis = periodMillis;
        mHandler = new Handler(Looper.getMainLooper());
        mPeriodicRefresh = new Runnable() {
            @Override
            public void run() {
                mRefreshAction.run();
                mHandler.postDelayed(this, mPeriodMillis);
            }
        };
    }

    /**
     * Refreshes now and then once every period until {@link #stop()}. Does nothing if already
     * started.
     */
    public synchronized void start() {
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;
        mHandler.post(mPeriodicRefresh);
    }

    /** Stops the periodic refresh. */
    public synchronized void stop() {
        mIsStarted = false;
        mHandler.removeCallbacks(mPeriodicRefresh);
    }
}
