package com.amazon.alexa.sdl.amazonalexaauto;

/**
 * Build variables for the AlexaAutoLexus variant.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lexus.lexusalexa";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "AlexaAutoLexus";
    public static final String VERSION_NAME = "1.0.11";
    public static final int VERSION_CODE = 3291211;
    public static final String MIN_SYNC_VERSION= "2.2";
    public static final int MIN_MAJOR_MSG_VERSION = 4;
    public static final int MIN_MINOR_MSG_VERSION = 2;
    public static final boolean APT_ENABLED = false;
    public static final boolean DEBUG = false;
    public static final String VARIANT_NAME = "AlexaAutoLexR";
}
