package com.amazon.alexa.voice.core;

import android.util.Log;

/**
 * The voice core's log: messages go to the Android log under one tag.
 */
public final class Logger {
    private static final String TAG = "VoiceCore";

    private Logger() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * Logs a debug message.
     *
     * @param message the message
     */
    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
