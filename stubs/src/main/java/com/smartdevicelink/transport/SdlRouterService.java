// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.transport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that owns the Bluetooth link to the head unit and shares it among SDL apps. Here the
 * head unit is the in-process stand-in, so the router holds no link and binds nothing.
 */
public class SdlRouterService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
