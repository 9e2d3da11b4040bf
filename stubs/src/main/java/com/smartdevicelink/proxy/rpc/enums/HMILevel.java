// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** How far the app is in the foreground on the head unit. */
public enum HMILevel {
    HMI_FULL, HMI_LIMITED, HMI_BACKGROUND, HMI_NONE
}
