package com.amazon.alexa.sdl;

/**
 * Playback commands from the head unit's buttons.
 */
public enum SdlPlaybackCommand {
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS
}
