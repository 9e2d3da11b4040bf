// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** A head unit language. */
public enum Language {
    EN_US
}
