// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCNotification;

/** Subscribed vehicle data changed. */
public class OnVehicleData extends RPCNotification {
    private GPSData mGps;

    /** An empty notification; the head unit fills it. */
    public OnVehicleData() {
        super(FunctionID.ON_VEHICLE_DATA);
    }

    /** The GPS fix. */
    public GPSData getGps() {
        return mGps;
    }

    /** Sets: the GPS fix. */
    public void setGps(GPSData gps) {
        mGps = gps;
    }
}
