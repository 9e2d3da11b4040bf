// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;

/** A menu entry or voice command was used. */
public class OnCommand extends RPCNotification {
    private Integer mCmdID;

    /** An empty notification; the head unit fills it. */
    public OnCommand() {
        super(FunctionID.ON_COMMAND);
    }

    /** The command's id. */
    public Integer getCmdID() {
        return mCmdID;
    }

    /** Sets: the command's id. */
    public void setCmdID(Integer cmdID) {
        mCmdID = cmdID;
    }
}
