package com.amazon.alexa.sdl.amazonalexaauto.metrics;

/**
 * Holds the sign-in side of the metrics service for the application's lifetime. The metrics
 * helper sends its counters without it, so it holds nothing yet.
 */
public class DcmOAuthHelper {
    private static final String TAG = DcmOAuthHelper.class.getSimpleName();
}
