package com.amazon.alexa.sdl.media;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * MediaPlaybackControlNames specifies a simplified set of playback control names that are supported for SDL.
 */
public enum MediaPlaybackControlNames {
    PLAY_PAUSE,
    PREVIOUS,
    NEXT,
    SHUFFLE,
    THUMBS_UP,
    THUMBS_DOWN,
    REPEAT,
    UNSUPPORTED;

    private static final String TAG = MediaPlaybackControlNames.class.getSimpleName();

    /**
     * Only these three names map to their own value. SHUFFLE, THUMBS_UP, THUMBS_DOWN and REPEAT
     * still yield UNSUPPORTED.
     */
    private static final Set<String> SUPPORTED_CONTROL_NAMES =
            ImmutableSet.of(PLAY_PAUSE.name(), PREVIOUS.name(), NEXT.name());

    /**
     * Get the appropriate MediaPlaybackControlNames value for string supplied as a parameter. If the string does not
     * correspond to one of the supported names, this method will return {@link #UNSUPPORTED}.
     *
     * @param controlname - A string identifying the playback control to execute.
     * @return The MediaPlaybackControlNames value.
     */
    public static MediaPlaybackControlNames forName(String controlname) {
        // The match is exact and case-sensitive, and null or unknown names fall through to
        // UNSUPPORTED. valueOf cannot throw here because the name is already in the set.
        if (SUPPORTED_CONTROL_NAMES.contains(controlname)) {
            return MediaPlaybackControlNames.valueOf(controlname);
        }
        return UNSUPPORTED;
    }
}
