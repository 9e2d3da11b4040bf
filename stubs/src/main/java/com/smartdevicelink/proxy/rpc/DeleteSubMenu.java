// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Removes a sub-menu with its commands. */
public class DeleteSubMenu extends RPCRequest {
    private Integer mMenuID;

    /** An empty request; set its parameters before sending. */
    public DeleteSubMenu() {
        super(FunctionID.DELETE_SUB_MENU);
    }

    /** The sub-menu's id. */
    public Integer getMenuID() {
        return mMenuID;
    }

    /** Sets: the sub-menu's id. */
    public void setMenuID(Integer menuID) {
        mMenuID = menuID;
    }
}
