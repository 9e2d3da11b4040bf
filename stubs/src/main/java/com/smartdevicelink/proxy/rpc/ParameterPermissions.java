// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import java.util.List;

/** The parameters an RPC may carry. */
public class ParameterPermissions {
    private List<String> mAllowed;
    private List<String> mUserDisallowed;


    /** Parameters allowed. */
    public List<String> getAllowed() {
        return mAllowed;
    }

    /** Sets: parameters allowed. */
    public void setAllowed(List<String> allowed) {
        mAllowed = allowed;
    }

    /** Parameters the user has refused. */
    public List<String> getUserDisallowed() {
        return mUserDisallowed;
    }

    /** Sets: parameters the user has refused. */
    public void setUserDisallowed(List<String> userDisallowed) {
        mUserDisallowed = userDisallowed;
    }
}
