// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;

/** Asks for OnVehicleData on changes. */
public class SubscribeVehicleData extends RPCRequest {
    private Boolean mGps;

    /** An empty request; set its parameters before sending. */
    public SubscribeVehicleData() {
        super(FunctionID.SUBSCRIBE_VEHICLE_DATA);
    }

    /** Whether GPS data is wanted. */
    public Boolean getGps() {
        return mGps;
    }

    /** Sets: whether GPS data is wanted. */
    public void setGps(Boolean gps) {
        mGps = gps;
    }
}
