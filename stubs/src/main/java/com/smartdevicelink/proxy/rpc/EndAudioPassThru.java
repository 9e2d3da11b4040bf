// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Ends the running audio pass-through. */
public class EndAudioPassThru extends RPCRequest {
    /** An empty request; set its parameters before sending. */
    public EndAudioPassThru() {
        super(FunctionID.END_AUDIO_PASS_THRU);
    }
}
