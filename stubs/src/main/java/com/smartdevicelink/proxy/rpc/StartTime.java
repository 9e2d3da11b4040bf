// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** A media clock time. */
public class StartTime {
    private final Integer mHours;
    private final Integer mMinutes;
    private final Integer mSeconds;

    /** The time h:m:s. */
    public StartTime(Integer hours, Integer minutes, Integer seconds) {
        mHours = hours;
        mMinutes = minutes;
        mSeconds = seconds;
    }

    /** The hours. */
    public Integer getHours() {
        return mHours;
    }

    /** The minutes. */
    public Integer getMinutes() {
        return mMinutes;
    }

    /** The seconds. */
    public Integer getSeconds() {
        return mSeconds;
    }
}
