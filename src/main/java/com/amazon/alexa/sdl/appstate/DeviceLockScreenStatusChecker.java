package com.amazon.alexa.sdl.appstate;

import android.app.KeyguardManager;
import android.content.Context;

import com.google.common.base.Preconditions;

/**
 * The class for internally checking the status of the device's Lock Screen state in
 * the {@link Context} provided.
 */
public class DeviceLockScreenStatusChecker {
    private final Context mContext;

    public DeviceLockScreenStatusChecker(Context context) {
        // A null context fails at construction instead of at the first lock check.
        mContext = Preconditions.checkNotNull(context);
    }

    /**
     * Checks whether or not device screen is locked
     * @return Returns true if the device screen is currently locked, false otherwise.
     */
    public boolean isDeviceScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // Queries the system on every call with nothing cached, so the result reflects the lock
        // state at call time.
        return keyguardManager.isDeviceLocked();
    }
}
