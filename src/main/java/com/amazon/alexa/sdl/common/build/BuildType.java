/*
 * Maps a build-type string to DEBUG or RELEASE by exact match, with UNKNOWN for anything else.
 */
package com.amazon.alexa.sdl.common.build;

public enum BuildType {
    DEBUG,
    RELEASE,
    UNKNOWN;

    private static final String DEBUG_STRING = "debug";
    private static final String RELEASE_STRING = "release";

    public static BuildType fromString(String value) {
        // A null value throws NullPointerException here, since a switch on a String dereferences
        // it.
        switch (value) {
            case DEBUG_STRING:
                return DEBUG;
            case RELEASE_STRING:
                return RELEASE;
            default:
                return UNKNOWN;
        }
    }
}
