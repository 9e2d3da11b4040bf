// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** Why the connection to the head unit ended. */
public enum SdlDisconnectedReason {
    TRANSPORT_DISCONNECT, REGISTRATION_ERROR
}
