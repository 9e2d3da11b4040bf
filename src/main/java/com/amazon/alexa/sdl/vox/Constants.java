package com.amazon.alexa.sdl.vox;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A constants class for the Alexa AVS Client with SDL.
 */
public final class Constants {

    /**
     * Endpoint config stages.
     */
    public static final String STAGE_PROD_EU = "ProdEU";
    /**
     * Stage strings are the keys of ENDPOINT_MAP and API_ENDPOINT_MAP. A new stage needs an entry
     * in both, or the lookup returns null.
     */
    public static final String STAGE_PROD_NA = "ProdNA";
    public static final String STAGE_GAMMA = "Gamma";
    public static final String STAGE_BETA = "Beta";

    /**
     * A constant for accessToken.
     */
    public static final String ACCESS_TOKEN_PREFERENCE = "accessToken";

    /**
     * default AVS Endpoint.
     */
    public static final String BETA_ENDPOINT = "https://avs-beta.example";
    public static final String GAMMA_ENDPOINT = "https://avs-gamma.example";
    /**
     * The NA and EU endpoints double as marketplace defaults in MARKETPLACE_ENDPOINT_MAPPING.
     */
    public static final String NA_ENDPOINT = "https://avs-alexa-na.amazon.com";
    public static final String EU_ENDPOINT = "https://avs-alexa-eu.amazon.com";

    /**
     * TCP Configuration for protocol service.
     */
    public static final String TCP_IP_ADDRESS = "127.0.0.1";
    /**
     * Used together with TCP_IP_ADDRESS for the protocol service connection.
     */
    public static final int TCP_PORT = 12345;

    public static final String DEBUG = "debug";

    /**
     * Settings preference key for choosing the wakeword.
     */
    public static final String MENU_WAKEWORD = "menu_wakeword";

    /**
     * Flag to check if GPS data is enabled or not
     */
    public static final boolean REQUEST_GPS_DATA = true;

    /**
     * AVS Endpoint preference key to check if we have a valid Endpoint Configuration
     */
    public static final String AVS_ENDPOINT_PREF = "menu_avs_endpoint";
    /**
     * Both production stages share this API endpoint, while their AVS endpoints differ by region.
     */
    public static final String PROD_API_ENDPOINT = "https://api.amazonalexa.com";
    public static final String BETA_API_ENDPOINT = "https://api-beta.example";
    public static final String GAMMA_API_ENDPOINT = "https://api-gamma.example";

    /**
     * Neighborhood marketplace Ids
     */
    public static final String US_MARKETPLACE_ID = "ATVPDKIKX0DER";
    /**
     * UK and DE both resolve to the EU endpoint. Each marketplace id also keys
     * MARKETPLACE_LOCALE_MAPPING, so a new id needs an entry in both maps.
     */
    public static final String UK_MARKETPLACE_ID = "A1F83G8C2ARO7P";
    public static final String DE_MARKETPLACE_ID = "A1PA6795UKMFR9";

    /**
     * Mapping of stage to AVS endpoint.
     */
    public static final Map<String, String> ENDPOINT_MAP = ImmutableMap.of(
            STAGE_BETA, Constants.BETA_ENDPOINT,
            STAGE_GAMMA, Constants.GAMMA_ENDPOINT,
            STAGE_PROD_NA, Constants.NA_ENDPOINT,
            STAGE_PROD_EU, Constants.EU_ENDPOINT
    );

    /**
     * endpoint api map
     */
    public static final Map<String, String> API_ENDPOINT_MAP = ImmutableMap.of(
            STAGE_BETA, Constants.BETA_API_ENDPOINT,
            STAGE_GAMMA, Constants.GAMMA_API_ENDPOINT,
            STAGE_PROD_NA, Constants.PROD_API_ENDPOINT,
            STAGE_PROD_EU, Constants.PROD_API_ENDPOINT
    );

    /**
     * Default marketplace endpoint mapping.
     */
    public static final Map<String, String> MARKETPLACE_ENDPOINT_MAPPING = ImmutableMap.of(
            US_MARKETPLACE_ID, NA_ENDPOINT,
            UK_MARKETPLACE_ID, EU_ENDPOINT,
            DE_MARKETPLACE_ID, EU_ENDPOINT
    );

    /**
     * Default marketplace locale mapping.
     */
    public static final Map<String, Locale> MARKETPLACE_LOCALE_MAPPING = ImmutableMap.of(
            US_MARKETPLACE_ID, Locale.US,
            UK_MARKETPLACE_ID, Locale.UK,
            DE_MARKETPLACE_ID, Locale.GERMANY
    );

    /**
     * Shared preferences name of the vox library.
     */
    public static final String ALEXA_SDL_VOX_LIB_PREFERENCES =
            "com.amazon.alexa.sdl.vox";

    /**
     * Flag telling whether this is a media application.
     */
    public static final boolean IS_MEDIA_APPLICATION = true;

    /**
     * A key for Audio Pass through capabilities
     */
    public static final String AUDIO_PASS_THRU_CAPABILITIES = "AUDIO_PASS_THRU_CAPABILITIES";

    /**
     * A value of Audio Pass through capabilities
     */
    public static final String IS_AUDIO_PASS_THRU_SUPPORTED = "IS_AUDIO_PASSTHRU_SUPPORTED";

    /**
     * Settings preference key for allowing the mobile device's GPS as a location source.
     */
    public static final String ALLOW_MOBILE_GPS_PREFERENCE = "menu_location";

    /**
     * A key for version code
     */
    public static final String VERSION_CODE = "version-code";

    /**
     * Empty and immutable; adding to it throws UnsupportedOperationException.
     */
    public static final List<String> ADDITIONAL_APP_LAUNCH_NAMES = Collections.emptyList();

    /**
     * Holds constants only and is never instantiated.
     */
    private Constants() {

    }
}
