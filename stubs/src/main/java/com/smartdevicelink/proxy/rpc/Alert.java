// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Shows a pop-up. */
public class Alert extends RPCRequest {
    private String mAlertText1;
    private String mAlertText2;
    private String mAlertText3;
    private Integer mDuration;
    private List<SoftButton> mSoftButtons;

    /** An empty request; set its parameters before sending. */
    public Alert() {
        super(FunctionID.ALERT);
    }

    /** Line 1. */
    public String getAlertText1() {
        return mAlertText1;
    }

    /** Sets: line 1. */
    public void setAlertText1(String alertText1) {
        mAlertText1 = alertText1;
    }

    /** Sets: line 2. */
    public void setAlertText2(String alertText2) {
        mAlertText2 = alertText2;
    }

    /** Line 3. */
    public String getAlertText3() {
        return mAlertText3;
    }

    /** Sets: line 3. */
    public void setAlertText3(String alertText3) {
        mAlertText3 = alertText3;
    }

    /** How long it shows, in ms. */
    public Integer getDuration() {
        return mDuration;
    }

    /** Sets: how long it shows, in ms. */
    public void setDuration(Integer duration) {
        mDuration = duration;
    }

    /** Its buttons, or null. */
    public List<SoftButton> getSoftButtons() {
        return mSoftButtons;
    }

    /** Sets: its buttons, or null. */
    public void setSoftButtons(List<SoftButton> softButtons) {
        mSoftButtons = softButtons;
    }
}
