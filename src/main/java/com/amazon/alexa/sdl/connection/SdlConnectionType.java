package com.amazon.alexa.sdl.connection;

/**
 * The transport that connects the app to the head unit.
 */
public enum SdlConnectionType {
    BLUETOOTH,
    TCP
}
