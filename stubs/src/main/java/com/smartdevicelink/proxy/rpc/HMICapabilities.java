// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** Which of its own services the head unit offers to apps. */
public class HMICapabilities {
    private Boolean mNavigation;
    private Boolean mPhoneCall;

    /** True when the car has its own navigation (SendLocation); false when unknown. */
    public boolean isNavigationAvailable() {
        return Boolean.TRUE.equals(mNavigation);
    }

    /** Sets whether the car has its own navigation. */
    public void setNavigation(Boolean navigation) {
        mNavigation = navigation;
    }

    /** Sets whether the car can place phone calls. */
    public void setPhoneCall(Boolean phoneCall) {
        mPhoneCall = phoneCall;
    }
}
