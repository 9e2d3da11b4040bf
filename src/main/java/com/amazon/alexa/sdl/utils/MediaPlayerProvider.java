package com.amazon.alexa.sdl.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;

/**
 * Makes media players for sound resources.
 */
public class MediaPlayerProvider {
    private static final String TAG = MediaPlayerProvider.class.getSimpleName();

    /**
     * Creates a provider.
     */
    public MediaPlayerProvider() {
    }

    /**
     * @param context a context.
     * @param rawResId the raw sound resource.
     * @return a prepared player, or null when the sound cannot be played.
     */
    @Nullable
    public MediaPlayer createMediaPlayer(Context context, int rawResId) {
        return MediaPlayer.create(context, rawResId);
    }
}
