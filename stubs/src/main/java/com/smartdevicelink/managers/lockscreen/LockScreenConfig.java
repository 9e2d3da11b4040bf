// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.managers.lockscreen;

/** How the library's own lock screen is shown. The app shows its own, so it turns this one off. */
public class LockScreenConfig {
    private int mDisplayMode;

    /** Sets when the library's lock screen shows; 0 means never. */
    public void setDisplayMode(int displayMode) {
        mDisplayMode = displayMode;
    }
}
