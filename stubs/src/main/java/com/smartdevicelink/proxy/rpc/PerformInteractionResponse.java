// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCResponse;

/** The driver's pick. */
public class PerformInteractionResponse extends RPCResponse {
    private Integer mChoiceID;

    /** An empty response; the head unit fills it. */
    public PerformInteractionResponse() {
        super(FunctionID.PERFORM_INTERACTION);
    }

    /** The chosen choice's id. */
    public Integer getChoiceID() {
        return mChoiceID;
    }

    /** Sets: the chosen choice's id. */
    public void setChoiceID(Integer choiceID) {
        mChoiceID = choiceID;
    }
}
