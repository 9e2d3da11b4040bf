package com.amazon.alexa.sdl;

import android.content.SharedPreferences;

import com.amazon.alexa.sdl.common.Constants;

/**
 * Compares app versions and tells whether the stored minimum version makes an update required.
 */
public final class VersionManagementUtils {
    private static final String TAG = VersionManagementUtils.class.getSimpleName();
    private static final String VERSION_SEPARATOR = "\\.";

    private VersionManagementUtils() {}

    /**
     * Tells whether the given version is lower than the minimum version stored under
     * {@link Constants#MIN_VERSION_NUM}.
     *
     * @param currentVersion the app's dotted version, e.g. "1.0.11"
     * @param prefs the preferences the version check writes to
     * @return true when an update is required; false when no minimum version is stored
     */
    public static boolean isAppUpdateRequired(String currentVersion, SharedPreferences prefs) {
        String minimumVersion = prefs.getString(Constants.MIN_VERSION_NUM, null);
        if (minimumVersion == null) {
            return false;
        }
        return compareVersions(currentVersion, minimumVersion) < 0;
    }

    /**
     * Compares two dotted versions part by part as numbers, so "1.0.11" is above "1.0.9". A
     * missing part counts as 0, so "1.0" equals "1.0.0".
     *
     * @return a negative number, zero or a positive number as the first version is lower than,
     * equal to or higher than the second
     */
    public static int compareVersions(String first, String second) {
        String[] firstParts = first.trim().split(VERSION_SEPARATOR);
        String[] secondParts = second.trim().split(VERSION_SEPARATOR);
        int partCount = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < partCount; i++) {
            long firstPart = i < firstParts.length ? Long.parseLong(firstParts[i]) : 0;
            long secondPart = i < secondParts.length ? Long.parseLong(secondParts[i]) : 0;
            if (firstPart != secondPart) {
                return Long.compare(firstPart, secondPart);
            }
        }
        return 0;
    }
}
