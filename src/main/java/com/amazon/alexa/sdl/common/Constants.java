/*
 * Holds application-wide constant values: preference and settings keys, status-change keys,
 * notification ids, audio input labels, version keys and product ids. Most are plain literals, but
 * the build-variant lists, CURRENT_VERSION and GOOGLE_PLAY_LINK are computed when the class
 * initializes, from BuildVariantName and the BuildVariables singleton. That singleton therefore
 * has to exist before this class is first used.
 */
package com.amazon.alexa.sdl.common;

import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.common.build.BuildVariantName;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** Constants is a container class for global static constants related to general application level things. */
public final class Constants {
    public static final String DEBUG = "debug";
    public static final String EMPTY_STRING = "";

    public static final String INPUT_PREF = "menu_input";

    public static final String VERSION_ONE = "1.0.0.0";
    public static final String VERSION_ONE_QA = "1.0.0.0-qa";

    /**
     * These variant-name lists are consulted by BuildVariables.isAutoDevVariant, isToyotaVariant
     * and isLexusVariant. Each holds the string form of enum constants, so a variant counts as a
     * brand only if its name string appears here. ImmutableList keeps the lists read-only.
     */
    public static final List<String> AUTO_DEV_BUILDS = ImmutableList.of(BuildVariantName.ALEXA_AUTO_DEV.getVariantName());
    public static final List<String> TOYOTA_BUILDS = ImmutableList.of(BuildVariantName.ALEXA_AUTO_TQ.getVariantName(), BuildVariantName.ALEXA_AUTO_TR.getVariantName());
    public static final List<String> LEXUS_BUILDS = ImmutableList.of(BuildVariantName.ALEXA_AUTO_LEXQ.getVariantName(), BuildVariantName.ALEXA_AUTO_LEXR.getVariantName());

    // Product fields
    public static final String PRODUCT_ID_FIELD = "productID";
    public static final String PRODUCT_INSTANCE_ATTRIBUTES_FIELD = "productInstanceAttributes";

    // User info and settings
    public static final String USER_MARKETPLACE_ID = "userMarketPlaceId";
    public static final String DEVICE_SERIAL_NUMBER_FIELD = "deviceSerialNumber";

    // Vehicle brand
    public static final String TOYOTA = "Toyota";
    public static final String LEXUS = "Lexus";

    // Status change keys
    public static final String REQUIRED_UPDATE_STATUS_CHANGED = "appUpdateRequired";
    public static final String AUTHENTICATION_STATUS_CHANGED = "authStatusChanged";
    public static final String APP_PERMISSIONS_CHANGED = "appPermissionsChanged";
    public static final String KEY_ARE_REQUIRED_PERMISSIONS_GRANTED = "areRequiredPermissionsGranted";
    public static final String KEY_IS_USER_LOGGED_IN = "isUserLoggedIn";

    // SDL stuff
    public static final String ALL_ACTIVITIES_DESTROYED = "ALL_ACTIVITIES_DESTROYED";
    public static final String END_FOREGROUND_SERVICE = "END_FOREGROUND_SERVICE";

    // Service stuff
    public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 312;
    public static final int NAVIGATION_NOTIFICATION_ID = 313;
    public static final int NAV_CHOOSER_NOTIFICATION_ID = 314;
    public static final int FOREGROUND_SERVICE_PENDING_INTENT_REQUEST_CODE = 100;
    public static final String IS_SYNC_COMPATIBLE = "com.amazon.alexa.sdl.IS_SYNC_COMPATIBLE";
    public static final String UNLOCK_ACTION = "com.amazon.alexa.sdl.UNLOCK_ACTION";

    /* Audio input names */
    public static final String BLUETOOTH_HFP = "Bluetooth HFP";
    public static final String PHONE_MIC = "Phone Mic";

    /* MISC UI Constants */
    public static final String ALEXA_ALL = "alexa:all";
    public static final String GOOGLE_PLAY_BUTTON_TEXT = "View app on Google Play";

    /* App settings keys */
    public static final String ACCOUNT_SETTINGS = "ACCOUNT_SETTINGS";
    public static final String RUNTIME_SETTINGS = "RUNTIME_SETTINGS";
    public static final String LOGIN_STATUS = "loginStatus";

    /* Min version keys */
    public static final String MIN_VERSION_MESSAGE = "min-version-android-message";
    public static final String RECOMMENDED_VERSION_MESSAGE = "latest-version-android-message";

    public static final String MIN_VERSION_NUM = "min-version-android-num";
    public static final String RECOMMENDED_VERSION_NUM = "latest-version-android-num";

    /**
     * Read once, when the class loads, from the BuildVariables singleton. If createInstance has
     * not run yet, getInstance throws and the class fails to initialize. Later changes to the
     * singleton are not reflected here.
     */
    public static final String CURRENT_VERSION = BuildVariables
            .getInstance()
            .getVersionName();

    public static final String UPDATE_ALERT_SHOWN_KEY = "new_version_alert_shown";

    public static final String HMI_SOFTWARE_VERSION = "HMISoftwareVersion";

    public static final String GOOGLE_PLAY_LINK_PREFIX = "market://details?id=";
    public static final String GOOGLE_PLAY_LINK = GOOGLE_PLAY_LINK_PREFIX + BuildVariables
            .getInstance()
            .getApplicationId();

    /**
     * BuildVariables.getProductIdFromVariant returns the release ids when the build type is
     * RELEASE and the debug ids for any other build type.
     */
    public static final String TOYOTA_RELEASE_PRODUCT_ID = "toyotaplusalexa";
    public static final String LEXUS_RELEASE_PRODUCT_ID = "lexusplusalexa";
    public static final String TOYOTA_DEBUG_PRODUCT_ID = "TBirdAndroidToyotaApp";
    public static final String LEXUS_DEBUG_PRODUCT_ID = "TBirdAndroidLexus";

    /**
     * Private so the class cannot be instantiated; it only holds static members.
     */
    private Constants() {}
}
