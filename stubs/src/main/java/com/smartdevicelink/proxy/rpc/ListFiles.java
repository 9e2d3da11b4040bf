// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Asks for the names of the files the app has uploaded. */
public class ListFiles extends RPCRequest {
    /** An empty request; set its parameters before sending. */
    public ListFiles() {
        super(FunctionID.LIST_FILES);
    }
}
