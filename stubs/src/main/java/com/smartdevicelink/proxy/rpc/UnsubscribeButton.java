// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;

/** Stops OnButtonPress of a hard button. */
public class UnsubscribeButton extends RPCRequest {
    private ButtonName mButtonName;

    /** An empty request; set its parameters before sending. */
    public UnsubscribeButton() {
        super(FunctionID.UNSUBSCRIBE_BUTTON);
    }

    /** The button. */
    public ButtonName getButtonName() {
        return mButtonName;
    }

    /** Sets: the button. */
    public void setButtonName(ButtonName buttonName) {
        mButtonName = buttonName;
    }
}
