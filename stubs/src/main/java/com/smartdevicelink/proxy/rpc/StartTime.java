// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** A media clock time. */
public class StartTime {
    /** The time h:m:s. */
    public StartTime(Integer hours, Integer minutes, Integer seconds) {
    }
}
