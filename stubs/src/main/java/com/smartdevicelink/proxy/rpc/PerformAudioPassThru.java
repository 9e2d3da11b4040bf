// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Starts passing the car's microphone audio to the app as OnAudioPassThru. */
public class PerformAudioPassThru extends RPCRequest {
    private Integer mSamplingRate;
    private Integer mBitsPerSample;

    /** An empty request; set its parameters before sending. */
    public PerformAudioPassThru() {
        super(FunctionID.PERFORM_AUDIO_PASS_THRU);
    }

    /** Sampling rate in Hz. */
    public Integer getSamplingRate() {
        return mSamplingRate;
    }

    /** Sets: sampling rate in Hz. */
    public void setSamplingRate(Integer samplingRate) {
        mSamplingRate = samplingRate;
    }

    /** Bits per sample. */
    public Integer getBitsPerSample() {
        return mBitsPerSample;
    }

    /** Sets: bits per sample. */
    public void setBitsPerSample(Integer bitsPerSample) {
        mBitsPerSample = bitsPerSample;
    }
}
