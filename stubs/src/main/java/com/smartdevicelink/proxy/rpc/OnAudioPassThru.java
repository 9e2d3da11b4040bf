// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;

/** A chunk of PCM from the car's microphone. */
public class OnAudioPassThru extends RPCNotification {
    private byte[] mAPTData;

    /** An empty notification; the head unit fills it. */
    public OnAudioPassThru() {
        super(FunctionID.ON_AUDIO_PASS_THRU);
    }

    /** The PCM bytes. */
    public byte[] getAPTData() {
        return mAPTData;
    }

    /** Sets: the PCM bytes. */
    public void setAPTData(byte[] aPTData) {
        mAPTData = aPTData;
    }
}
