package com.amazon.alexa.sdl.amazonalexaauto;

import com.amazon.alexa.sdl.SdlService;

/**
 * The app's concrete SDL service. SdlReceiver starts it when the head unit's router enables SDL;
 * all behaviour comes from {@link SdlService}.
 */
public class AlexaSdlService extends SdlService {
    private static final String TAG = AlexaSdlService.class.getSimpleName();
}
