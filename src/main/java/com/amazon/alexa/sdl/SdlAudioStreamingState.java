package com.amazon.alexa.sdl;

/**
 * Whether the head unit plays the app's audio.
 */
public enum SdlAudioStreamingState {
    AUDIBLE,
    ATTENUATED,
    NOT_AUDIBLE
}
