package com.amazon.alexa.voice.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers for the voice service's wire format.
 */
public final class DateTimeUtils {
    private static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateTimeUtils() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * @return the current time in milliseconds since the epoch
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Formats a time as ISO 8601 in UTC, e.g. {@code 2017-03-01T12:30:45.123Z}.
     *
     * @param epochMillis milliseconds since the epoch
     * @return the formatted time
     */
    public static String iso8601(long epochMillis) {
        // SimpleDateFormat isn't thread-safe, so each call makes its own.
        final SimpleDateFormat format = new SimpleDateFormat(ISO_8601_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }
}
