// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.listeners;

import com.smartdevicelink.proxy.RPCNotification;

/** Receives the notifications of the RPC it is registered for. */
public abstract class OnRPCNotificationListener {
    /** Called on the main thread with each notification. */
    public abstract void onNotified(RPCNotification notification);
}
