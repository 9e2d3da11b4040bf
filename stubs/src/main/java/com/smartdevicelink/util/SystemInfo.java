// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.util;

import com.smartdevicelink.proxy.rpc.VehicleType;

/** What the head unit tells about itself as the connection starts, before the app is accepted. */
public class SystemInfo {
    private final VehicleType mVehicleType;

    /** Info on the given car. */
    public SystemInfo(VehicleType vehicleType) {
        mVehicleType = vehicleType;
    }

    /** The car. */
    public VehicleType getVehicleType() {
        return mVehicleType;
    }
}
