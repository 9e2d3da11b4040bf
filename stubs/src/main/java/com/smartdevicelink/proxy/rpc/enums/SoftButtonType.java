// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** What a soft button shows. */
public enum SoftButtonType {
    SBT_IMAGE, SBT_TEXT, SBT_BOTH
}
