// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Switches the screen to a layout. */
public class SetDisplayLayout extends RPCRequest {
    private String mDisplayLayout;

    /** An empty request; set its parameters before sending. */
    public SetDisplayLayout() {
        super(FunctionID.SET_DISPLAY_LAYOUT);
    }

    /** The layout's name. */
    public String getDisplayLayout() {
        return mDisplayLayout;
    }

    /** Sets: the layout's name. */
    public void setDisplayLayout(String displayLayout) {
        mDisplayLayout = displayLayout;
    }
}
