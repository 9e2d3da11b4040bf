/*
 * Extends the SDL broadcast receiver with local router and service targets. After the base
 * handling, a router start-service intent that carries the reconnect-on-language-change flag is
 * sent on to onSdlEnabled. That method turns the intent into a foreground start of AlexaSdlService
 * over Bluetooth.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;
import android.content.Intent;

import com.amazon.alexa.sdl.connection.SdlConnectionType;
import com.smartdevicelink.transport.SdlBroadcastReceiver;
import com.smartdevicelink.util.DebugTool;

public class SdlReceiver extends SdlBroadcastReceiver {
    private static final String TAG = SdlReceiver.class.getSimpleName();
    private static final String RECONNECT_LANG_CHANGE = "RECONNECT_LANG_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The null check runs only after super.onReceive has already been handed the intent.
        if(intent == null){
            return; //Intent is null
        }else if("sdl.router.startservice".equalsIgnoreCase(intent.getAction())
                && intent.getBooleanExtra(RECONNECT_LANG_CHANGE, false) ){
            // Calling equalsIgnoreCase on the literal yields false for a null action instead of
            // throwing.
            onSdlEnabled(context, intent);
        }

    }

    @Override
    public Class<? extends com.smartdevicelink.transport.SdlRouterService> defineLocalSdlRouterClass() {
        return SdlRouterService.class;
    }

    @Override
    public void onSdlEnabled(Context context, Intent intent) {
        DebugTool.enableDebugTool();
        // Reuses the incoming intent, so any extras it already holds go along to AlexaSdlService.
        intent.setClass(context, AlexaSdlService.class);
        intent.putExtra("connectionType", SdlConnectionType.BLUETOOTH);
        intent.putExtra("force_connect", true);
        context.startForegroundService(intent);
    }

}
