/*
 * Local router service class that SdlReceiver reports to SDL.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

public class SdlRouterService extends com.smartdevicelink.transport.SdlRouterService {
}
