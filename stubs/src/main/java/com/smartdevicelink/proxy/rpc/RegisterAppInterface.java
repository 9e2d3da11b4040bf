// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.enums.AppHMIType;
import java.util.Vector;

/** Registers the app with the head unit; SdlManager sends it on start. */
public class RegisterAppInterface extends RPCRequest {
    private String mAppName;
    private String mAppID;
    private Vector<AppHMIType> mAppHMIType;

    /** An empty request; set its parameters before sending. */
    public RegisterAppInterface() {
        super(FunctionID.REGISTER_APP_INTERFACE);
    }

    /** The app's name. */
    public String getAppName() {
        return mAppName;
    }

    /** Sets: the app's name. */
    public void setAppName(String appName) {
        mAppName = appName;
    }

    /** Sets: the app's SDL id. */
    public void setAppID(String appID) {
        mAppID = appID;
    }

    /** Sets: the app's kinds. */
    public void setAppHMIType(Vector<AppHMIType> appHMIType) {
        mAppHMIType = appHMIType;
    }
}
