// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import java.util.List;

/** The HMI levels at which an RPC is allowed. */
public class HMIPermissions {
    private List<HMILevel> mAllowed;


    /** The allowed HMI levels. */
    public List<HMILevel> getAllowed() {
        return mAllowed;
    }

    /** Sets: the allowed HMI levels. */
    public void setAllowed(List<HMILevel> allowed) {
        mAllowed = allowed;
    }
}
