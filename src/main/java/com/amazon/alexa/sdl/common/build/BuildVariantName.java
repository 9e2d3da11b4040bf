/*
 * Enumerates the build variants by name string and offers a reverse lookup from a string to its
 * constant; Constants builds its brand lists from these strings.
 */
package com.amazon.alexa.sdl.common.build;

import java.util.HashMap;
import java.util.Map;

public enum BuildVariantName {
    ALEXA_AUTO_DEV("AlexaAutoDev"),
    ALEXA_AUTO_TR("AlexaAutoTR"),
    ALEXA_AUTO_TQ("AlexaAutoTQ"),
    ALEXA_AUTO_LEXR("AlexaAutoLexR"),
    ALEXA_AUTO_LEXQ("AlexaAutoLexQ");

    private static final Map<String, BuildVariantName> sMapping = new HashMap<>();

    static {
        for (BuildVariantName value : BuildVariantName.values()) {
            sMapping.put(value.getVariantName(), value);
        }
    }

    private final String mVariantName;

    BuildVariantName(String variantName) {
        mVariantName = variantName;
    }

    /**
     * Exact match in the map filled from values(); an unknown or null name returns null.
     */
    public static BuildVariantName fromString(String value) {
        return sMapping.get(value);
    }

    public String getVariantName() {
        return mVariantName;
    }
}
