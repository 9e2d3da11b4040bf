// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCResponse;

/** The vehicle data read. */
public class GetVehicleDataResponse extends RPCResponse {
    private GPSData mGps;

    /** An empty response; the head unit fills it. */
    public GetVehicleDataResponse() {
        super(FunctionID.GET_VEHICLE_DATA);
    }

    /** The GPS fix, or null. */
    public GPSData getGps() {
        return mGps;
    }

    /** Sets: the GPS fix, or null. */
    public void setGps(GPSData gps) {
        mGps = gps;
    }
}
