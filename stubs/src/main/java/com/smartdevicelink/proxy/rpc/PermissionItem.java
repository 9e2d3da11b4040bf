// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

/** The permissions of one RPC. */
public class PermissionItem {
    private String mRpcName;
    private HMIPermissions mHMIPermissions;
    private ParameterPermissions mParameterPermissions;


    /** The RPC's name, e.g. "GetVehicleData". */
    public String getRpcName() {
        return mRpcName;
    }

    /** Sets: the RPC's name, e.g. "GetVehicleData". */
    public void setRpcName(String rpcName) {
        mRpcName = rpcName;
    }

    /** The HMI levels at which the RPC is allowed. */
    public HMIPermissions getHMIPermissions() {
        return mHMIPermissions;
    }

    /** Sets: the HMI levels at which the RPC is allowed. */
    public void setHMIPermissions(HMIPermissions hMIPermissions) {
        mHMIPermissions = hMIPermissions;
    }

    /** The parameters the RPC may carry. */
    public ParameterPermissions getParameterPermissions() {
        return mParameterPermissions;
    }

    /** Sets: the parameters the RPC may carry. */
    public void setParameterPermissions(ParameterPermissions parameterPermissions) {
        mParameterPermissions = parameterPermissions;
    }
}
