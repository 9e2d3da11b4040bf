// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Adds a sub-menu to the app's menu. */
public class AddSubMenu extends RPCRequest {
    private Integer mMenuID;
    private String mMenuName;
    private Integer mPosition;

    /** An empty request; set its parameters before sending. */
    public AddSubMenu() {
        super(FunctionID.ADD_SUB_MENU);
    }

    /** The sub-menu's id (the parentID of its commands). */
    public Integer getMenuID() {
        return mMenuID;
    }

    /** Sets: the sub-menu's id (the parentID of its commands). */
    public void setMenuID(Integer menuID) {
        mMenuID = menuID;
    }

    /** Its text. */
    public String getMenuName() {
        return mMenuName;
    }

    /** Sets: its text. */
    public void setMenuName(String menuName) {
        mMenuName = menuName;
    }

    /** Its position, or null. */
    public Integer getPosition() {
        return mPosition;
    }

    /** Sets: its position, or null. */
    public void setPosition(Integer position) {
        mPosition = position;
    }
}
