// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** One PCM format the head unit's microphone can pass through. */
public class AudioPassThruCapabilities {
    private Integer mSamplingRate;
    private Integer mBitsPerSample;


    /** The sampling rate in Hz. */
    public Integer getSamplingRate() {
        return mSamplingRate;
    }

    /** Sets: the sampling rate in Hz. */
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
