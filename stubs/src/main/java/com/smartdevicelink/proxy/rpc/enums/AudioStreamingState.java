// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** Whether the app's audio can be heard in the car. */
public enum AudioStreamingState {
    AUDIBLE, ATTENUATED, NOT_AUDIBLE
}
