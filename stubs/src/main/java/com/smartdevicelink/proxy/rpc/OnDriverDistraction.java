// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;
import com.smartdevicelink.proxy.rpc.enums.DriverDistractionState;

/** The driver-distraction state changed. */
public class OnDriverDistraction extends RPCNotification {
    private DriverDistractionState mState;

    /** An empty notification; the head unit fills it. */
    public OnDriverDistraction() {
        super(FunctionID.ON_DRIVER_DISTRACTION);
    }

    /** The new state. */
    public DriverDistractionState getState() {
        return mState;
    }

    /** Sets: the new state. */
    public void setState(DriverDistractionState state) {
        mState = state;
    }
}
