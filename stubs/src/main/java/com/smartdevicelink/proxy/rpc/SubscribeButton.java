// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;

/** Asks for OnButtonPress of a hard button. */
public class SubscribeButton extends RPCRequest {
    private ButtonName mButtonName;

    /** An empty request; set its parameters before sending. */
    public SubscribeButton() {
        super(FunctionID.SUBSCRIBE_BUTTON);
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
