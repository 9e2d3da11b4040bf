// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;

/** A subscribed hard button or one of the app's soft buttons was pressed. */
public class OnButtonPress extends RPCNotification {
    private ButtonName mButtonName;
    private Integer mCustomButtonID;

    /** An empty notification; the head unit fills it. */
    public OnButtonPress() {
        super(FunctionID.ON_BUTTON_PRESS);
    }

    /** The button. */
    public ButtonName getButtonName() {
        return mButtonName;
    }

    /** Sets: the button. */
    public void setButtonName(ButtonName buttonName) {
        mButtonName = buttonName;
    }

    /** The soft button's id, for CUSTOM_BUTTON. */
    public Integer getCustomButtonID() {
        return mCustomButtonID;
    }

    /** Sets: the soft button's id, for CUSTOM_BUTTON. */
    public void setCustomButtonID(Integer customButtonID) {
        mCustomButtonID = customButtonID;
    }
}
