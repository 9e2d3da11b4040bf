// Stands in for the SmartDeviceLink Android library (not served): written from this project's callers.
package com.smartdevicelink.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import standin.headunit.HeadUnit;

/**
 * The app's receiver of the router's broadcasts. When a head unit connects, the router sends
 * {@link #START_ROUTER_SERVICE_ACTION}; this receiver then calls {@link #onSdlEnabled}, where the
 * app starts its SDL service. A start broadcast carrying the "RECONNECT_LANG_CHANGE" flag is left
 * to the subclass.
 */
public abstract class SdlBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SdlBroadcastReceiver.class.getSimpleName();

    /** The router's broadcast that a head unit is connected and the app may start. */
    public static final String START_ROUTER_SERVICE_ACTION = "sdl.router.startservice";

    private static final String RECONNECT_LANG_CHANGE = "RECONNECT_LANG_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !START_ROUTER_SERVICE_ACTION.equals(intent.getAction())) {
            return;
        }
        if (intent.getBooleanExtra(RECONNECT_LANG_CHANGE, false)) {
            return;
        }
        onSdlEnabled(context, intent);
    }

    /** The app's own router service class. */
    public abstract Class<? extends SdlRouterService> defineLocalSdlRouterClass();

    /** A head unit is connected: the app starts its SDL service here. */
    public abstract void onSdlEnabled(Context context, Intent intent);

    /**
     * Asks the router to announce a head unit that is already connected: while one is, the start
     * broadcast is sent again to this app; otherwise nothing happens.
     */
    public static void queryForConnectedService(Context context) {
        if (HeadUnit.getInstance().isConnected()) {
            HeadUnit.getInstance().sendStartBroadcast(context);
        }
    }
}
