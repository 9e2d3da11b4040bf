// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Lets the driver pick one of the choices of some choice sets. */
public class PerformInteraction extends RPCRequest {
    private String mInitialText;
    private List<Integer> mInteractionChoiceSetIDList;

    /** An empty request; set its parameters before sending. */
    public PerformInteraction() {
        super(FunctionID.PERFORM_INTERACTION);
    }

    /** The title. */
    public String getInitialText() {
        return mInitialText;
    }

    /** Sets: the title. */
    public void setInitialText(String initialText) {
        mInitialText = initialText;
    }

    /** The choice sets offered. */
    public List<Integer> getInteractionChoiceSetIDList() {
        return mInteractionChoiceSetIDList;
    }

    /** Sets: the choice sets offered. */
    public void setInteractionChoiceSetIDList(List<Integer> interactionChoiceSetIDList) {
        mInteractionChoiceSetIDList = interactionChoiceSetIDList;
    }
}
