package com.amazon.alexa.voice.core.internal.util;

import android.util.Log;

/**
 * Stream helpers.
 */
public final class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();

    private IOUtils() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * Closes {@code closeable}, logging instead of throwing when closing fails. A null argument is
     * ignored.
     *
     * @param closeable what to close, may be null
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close " + closeable, e);
        }
    }
}
