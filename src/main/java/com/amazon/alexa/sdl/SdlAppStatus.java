package com.amazon.alexa.sdl;

/**
 * Where the app stands on the head unit, as told to the voice client.
 */
public enum SdlAppStatus {
    NOT_RUNNING,
    FOREGROUND,
    BACKGROUND
}
