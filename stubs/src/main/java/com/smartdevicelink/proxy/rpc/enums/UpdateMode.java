// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** How the media clock runs. */
public enum UpdateMode {
    COUNTUP, PAUSE
}
