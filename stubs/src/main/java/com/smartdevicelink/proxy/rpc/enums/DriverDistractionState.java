// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc.enums;

/** Whether the driver must not be distracted (the car is moving). */
public enum DriverDistractionState {
    DD_ON, DD_OFF
}
