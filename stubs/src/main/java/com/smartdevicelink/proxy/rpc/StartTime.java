// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** A media clock time. */
public class StartTime {
    private Integer mHours;
    private Integer mMinutes;
    private Integer mSeconds;

    /** The time h:m:s. */
    public StartTime(Integer hours, Integer minutes, Integer seconds) {
        mHours = hours;
        mMinutes = minutes;
        mSeconds = seconds;
    }

    /** Hours. */
    public Integer getHours() {
        return mHours;
    }

    /** Sets: hours. */
    public void setHours(Integer hours) {
        mHours = hours;
    }

    /** Minutes. */
    public Integer getMinutes() {
        return mMinutes;
    }

    /** Sets: minutes. */
    public void setMinutes(Integer minutes) {
        mMinutes = minutes;
    }

    /** Seconds. */
    public Integer getSeconds() {
        return mSeconds;
    }

    /** Sets: seconds. */
    public void setSeconds(Integer seconds) {
        mSeconds = seconds;
    }
}
