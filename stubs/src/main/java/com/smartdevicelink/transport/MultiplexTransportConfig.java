// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.transport;

import android.content.Context;

/** Reaches the head unit over Bluetooth through the shared router service. */
public class MultiplexTransportConfig extends BaseTransportConfig {
    private final String mAppId;

    /** A Bluetooth transport for the app with the given SDL id. */
    public MultiplexTransportConfig(Context context, String appId) {
        mAppId = appId;
    }

    @Override
    public String toString() {
        return "Multiplex(" + mAppId + ")";
    }
}
