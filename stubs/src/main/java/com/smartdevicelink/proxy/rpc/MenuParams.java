// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** Where a command sits in the app's menu. */
public class MenuParams {
    private String mMenuName;
    private Integer mParentID;
    private Integer mPosition;


    /** The entry's text. */
    public String getMenuName() {
        return mMenuName;
    }

    /** Sets: the entry's text. */
    public void setMenuName(String menuName) {
        mMenuName = menuName;
    }

    /** The sub-menu it belongs to, or null for the top level. */
    public Integer getParentID() {
        return mParentID;
    }

    /** Sets: the sub-menu it belongs to, or null for the top level. */
    public void setParentID(Integer parentID) {
        mParentID = parentID;
    }

    /** Its position, or null for the end. */
    public Integer getPosition() {
        return mPosition;
    }

    /** Sets: its position, or null for the end. */
    public void setPosition(Integer position) {
        mPosition = position;
    }
}
