// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import java.util.List;

/** Adds a menu entry and/or voice command; its use comes back as OnCommand. */
public class AddCommand extends RPCRequest {
    private Integer mCmdID;
    private MenuParams mMenuParams;
    private List<String> mVrCommands;

    /** An empty request; set its parameters before sending. */
    public AddCommand() {
        super(FunctionID.ADD_COMMAND);
    }

    /** The command's id. */
    public Integer getCmdID() {
        return mCmdID;
    }

    /** Sets: the command's id. */
    public void setCmdID(Integer cmdID) {
        mCmdID = cmdID;
    }

    /** The menu entry, or null for a voice-only command. */
    public MenuParams getMenuParams() {
        return mMenuParams;
    }

    /** Sets: the menu entry, or null for a voice-only command. */
    public void setMenuParams(MenuParams menuParams) {
        mMenuParams = menuParams;
    }

    /** Voice phrases, or null. */
    public List<String> getVrCommands() {
        return mVrCommands;
    }

    /** Sets: voice phrases, or null. */
    public void setVrCommands(List<String> vrCommands) {
        mVrCommands = vrCommands;
    }
}
