// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.enums.UpdateMode;

/** Starts or pauses the media clock. */
public class SetMediaClockTimer extends RPCRequest {
    private StartTime mStartTime;
    private StartTime mEndTime;
    private UpdateMode mUpdateMode;

    /** An empty request; set its parameters before sending. */
    public SetMediaClockTimer() {
        super(FunctionID.SET_MEDIA_CLOCK_TIMER);
    }

    /** Sets: the time it starts from. */
    public void setStartTime(StartTime startTime) {
        mStartTime = startTime;
    }

    /** Sets: the track's length, or null. */
    public void setEndTime(StartTime endTime) {
        mEndTime = endTime;
    }

    /** The time it starts from, or null. */
    public StartTime getStartTime() {
        return mStartTime;
    }

    /** The track's length, or null. */
    public StartTime getEndTime() {
        return mEndTime;
    }

    /** Run or pause. */
    public UpdateMode getUpdateMode() {
        return mUpdateMode;
    }

    /** Sets: run or pause. */
    public void setUpdateMode(UpdateMode updateMode) {
        mUpdateMode = updateMode;
    }
}
