// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Removes a command. */
public class DeleteCommand extends RPCRequest {
    private Integer mCmdID;

    /** An empty request; set its parameters before sending. */
    public DeleteCommand() {
        super(FunctionID.DELETE_COMMAND);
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
