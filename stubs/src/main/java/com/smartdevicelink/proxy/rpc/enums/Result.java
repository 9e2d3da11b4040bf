// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** The outcome of a request. */
public enum Result {
    SUCCESS, REJECTED, DISALLOWED, ABORTED, GENERIC_ERROR
}
