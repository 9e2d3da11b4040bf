/*
 * Maps a marketplace id to its service endpoint and locale through the lookup tables in Constants.
 * When the id is absent from a table, it falls back to a fixed default endpoint or to Locale.US.
 */
package com.amazon.alexa.sdl.vox;

import java.util.Locale;

/**
 * This utility class aggregates miscellaneous utility methods.
 */
public final class Util {
    private Util() {}

    public static String getEndpointFromMarketplaceId(String marketplaceId) {
        if(Constants.MARKETPLACE_ENDPOINT_MAPPING.containsKey(marketplaceId)) {
            return Constants.MARKETPLACE_ENDPOINT_MAPPING.get(marketplaceId);
        }
        return "https://avs-alexa-na.amazon.com";
    }

    public static Locale getLocaleFromMarketplaceId(String marketplaceId) {
        if(Constants.MARKETPLACE_LOCALE_MAPPING.containsKey(marketplaceId)) {
            return Constants.MARKETPLACE_LOCALE_MAPPING.get(marketplaceId);
        }
        return Locale.US;
    }
}
