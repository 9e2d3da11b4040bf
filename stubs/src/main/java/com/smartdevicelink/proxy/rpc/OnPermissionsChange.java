// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;
import java.util.List;

/** The app's RPC permissions changed. */
public class OnPermissionsChange extends RPCNotification {
    private List<PermissionItem> mPermissionItem;

    /** An empty notification; the head unit fills it. */
    public OnPermissionsChange() {
        super(FunctionID.ON_PERMISSIONS_CHANGE);
    }

    /** The permissions, one item per RPC. */
    public List<PermissionItem> getPermissionItem() {
        return mPermissionItem;
    }

    /** Sets: the permissions, one item per RPC. */
    public void setPermissionItem(List<PermissionItem> permissionItem) {
        mPermissionItem = permissionItem;
    }
}
