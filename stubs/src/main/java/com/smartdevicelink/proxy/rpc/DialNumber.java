// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Has the car's phone call a number. */
public class DialNumber extends RPCRequest {
    private String mNumber;

    /** An empty request; set its parameters before sending. */
    public DialNumber() {
        super(FunctionID.DIAL_NUMBER);
    }

    /** The number. */
    public String getNumber() {
        return mNumber;
    }

    /** Sets: the number. */
    public void setNumber(String number) {
        mNumber = number;
    }
}
