/*
 * Enumerates the build flavors, each tied to a flavor-name string; a static lookup map built from
 * values() turns such a string back into its constant.
 */
package com.amazon.alexa.sdl.common.build;

import java.util.HashMap;
import java.util.Map;

public enum BuildFlavor {
    DEVELOPMENT_DEBUG("AlexaAutoDevelopment"),
    TOYOTA_RELEASE_BUILD("AlexaAutoToyota"),
    TOYOTA_DEBUG_BUILD("AlexaAutoToyotaQA"),
    LEXUS_RELEASE_BUILD("AlexaAutoLexus"),
    LEXUS_DEBUG_BUILD("AlexaAutoLexusQA");

    private static final Map<String, BuildFlavor> sMapping = new HashMap<>();

    static {
        for (BuildFlavor value : BuildFlavor.values()) {
            sMapping.put(value.getFlavor(), value);
        }
    }

    private final String mFlavorName;

    BuildFlavor(String flavorName) {
        mFlavorName = flavorName;
    }

    /**
     * Exact, case-sensitive match against the map; an unrecognized or null string returns null
     * rather than throwing.
     */
    public static BuildFlavor fromString(String value) {
        return sMapping.get(value);
    }

    public String getFlavor() {
        return mFlavorName;
    }
}
