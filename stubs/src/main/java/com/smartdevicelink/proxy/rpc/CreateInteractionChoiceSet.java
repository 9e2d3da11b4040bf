// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Creates a set of choices for PerformInteraction. */
public class CreateInteractionChoiceSet extends RPCRequest {
    private Integer mInteractionChoiceSetID;
    private List<Choice> mChoiceSet;

    /** An empty request; set its parameters before sending. */
    public CreateInteractionChoiceSet() {
        super(FunctionID.CREATE_INTERACTION_CHOICE_SET);
    }

    /** The set's id. */
    public Integer getInteractionChoiceSetID() {
        return mInteractionChoiceSetID;
    }

    /** Sets: the set's id. */
    public void setInteractionChoiceSetID(Integer interactionChoiceSetID) {
        mInteractionChoiceSetID = interactionChoiceSetID;
    }

    /** The choices. */
    public List<Choice> getChoiceSet() {
        return mChoiceSet;
    }

    /** Sets: the choices. */
    public void setChoiceSet(List<Choice> choiceSet) {
        mChoiceSet = choiceSet;
    }
}
