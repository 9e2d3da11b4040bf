// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Sets app-wide properties: the menu icon. */
public class SetGlobalProperties extends RPCRequest {
    private Image mMenuIcon;

    /** An empty request; set its parameters before sending. */
    public SetGlobalProperties() {
        super(FunctionID.SET_GLOBAL_PROPERTIES);
    }

    /** The menu's icon. */
    public Image getMenuIcon() {
        return mMenuIcon;
    }

    /** Sets: the menu's icon. */
    public void setMenuIcon(Image menuIcon) {
        mMenuIcon = menuIcon;
    }
}
