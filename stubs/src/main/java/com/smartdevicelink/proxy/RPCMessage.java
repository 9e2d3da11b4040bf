// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy;

import com.smartdevicelink.protocol.enums.FunctionID;

/** Base of every request, response and notification: knows which RPC it is. */
public abstract class RPCMessage {
    private final FunctionID mFunctionID;

    protected RPCMessage(FunctionID functionID) {
        mFunctionID = functionID;
    }

    /** The RPC this message belongs to. */
    public FunctionID getFunctionID() {
        return mFunctionID;
    }

    @Override
    public String toString() {
        return mFunctionID.toString();
    }
}
