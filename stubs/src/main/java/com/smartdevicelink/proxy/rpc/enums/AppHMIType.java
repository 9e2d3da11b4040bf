// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** The kind of app, given at registration. */
public enum AppHMIType {
    MEDIA
}
