package com.amazon.alexa.sdl.alexa;

/**
 * What the voice assistant is doing, as the user sees it.
 */
public enum AlexaAttentionState {
    IDLE,
    LISTENING,
    PROCESSING,
    SPEAKING
}
