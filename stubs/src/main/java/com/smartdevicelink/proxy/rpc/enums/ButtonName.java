// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** The head unit's buttons; custom soft buttons come as CUSTOM_BUTTON with an id. */
public enum ButtonName {
    OK, PLAY_PAUSE, SEEKLEFT, SEEKRIGHT, CUSTOM_BUTTON
}
