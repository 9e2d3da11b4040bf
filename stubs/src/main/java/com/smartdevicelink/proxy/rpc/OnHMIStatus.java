// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

/** The app's HMI level and audio state changed. */
public class OnHMIStatus extends RPCNotification {
    private HMILevel mHmiLevel;
    private AudioStreamingState mAudioStreamingState;
    private Boolean mFirstRun;

    /** An empty notification; the head unit fills it. */
    public OnHMIStatus() {
        super(FunctionID.ON_HMI_STATUS);
    }

    /** The HMI level. */
    public HMILevel getHmiLevel() {
        return mHmiLevel;
    }

    /** Sets: the HMI level. */
    public void setHmiLevel(HMILevel hmiLevel) {
        mHmiLevel = hmiLevel;
    }

    /** Whether the app is heard. */
    public AudioStreamingState getAudioStreamingState() {
        return mAudioStreamingState;
    }

    /** Sets: whether the app is heard. */
    public void setAudioStreamingState(AudioStreamingState audioStreamingState) {
        mAudioStreamingState = audioStreamingState;
    }

    /** True on the first status after registration. */
    public Boolean getFirstRun() {
        return mFirstRun;
    }

    /** Sets: true on the first status after registration. */
    public void setFirstRun(Boolean firstRun) {
        mFirstRun = firstRun;
    }
}
