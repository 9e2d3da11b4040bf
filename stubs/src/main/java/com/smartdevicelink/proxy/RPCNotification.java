// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy;

import com.smartdevicelink.protocol.enums.FunctionID;

/** A message the head unit sends on its own. */
public abstract class RPCNotification extends RPCMessage {
    protected RPCNotification(FunctionID functionID) {
        super(functionID);
    }
}
