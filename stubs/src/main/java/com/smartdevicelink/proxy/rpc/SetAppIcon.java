// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Makes an uploaded file the app's icon. */
public class SetAppIcon extends RPCRequest {
    private String mSdlFileName;

    /** An empty request; set its parameters before sending. */
    public SetAppIcon() {
        super(FunctionID.SET_APP_ICON);
    }

    /** The uploaded file's name. */
    public String getSdlFileName() {
        return mSdlFileName;
    }

    /** Sets: the uploaded file's name. */
    public void setSdlFileName(String sdlFileName) {
        mSdlFileName = sdlFileName;
    }
}
