package com.amazon.alexa.sdl;

/**
 * Thrown when the connection to the head unit can't be made or closed.
 */
public class SdlConnectionException extends Exception {

    /**
     * @param message what went wrong.
     */
    public SdlConnectionException(String message) {
        super(message);
    }
}
