// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.listeners;

import com.smartdevicelink.proxy.RPCResponse;

/** Receives the response to one request. */
public abstract class OnRPCResponseListener {
    /** Called on the main thread with the response, successful or not. */
    public abstract void onResponse(int correlationId, RPCResponse response);
}
