package com.amazon.alexa.sdl.data;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A user-facing representation of an SDL file pointer for use in showing an image on the
 * SDL HeadUnit.
 */
public class SdlFileId {
    /**
     * These constants are created before TEMP_IMAGE_ID_GENERATOR is initialized, so no constant
     * declared above it may call makeTempFileId. The literal true has the same value as
     * SYSTEM_FILE.
     */
    public static final SdlFileId APP_ICON_NAME = new SdlFileId("AppIcon", true);

    public static final SdlFileId PTT_ICON_LARGE = new SdlFileId("PttIconLarge", true);

    @Deprecated public static final SdlFileId PTT_DISABLED_ICON_SMALL
            = new SdlFileId("PttIconDisabled", true);
    @Deprecated public static final SdlFileId MEDIA_DEFAULT_GRAPHIC
            = new SdlFileId("MediaDefaultGraphic", true);

    public static final SdlFileId MENU_ICON_NAME =
            new SdlFileId("MenuIcon", true);
    public static final SdlFileId PTT_ICON_SMALL =
            new SdlFileId("PttButtonSmall-3", true);
    /**
     * This has the same identifier and flag as MEDIA_DEFAULT_GRAPHIC, so the two compare equal and
     * hash alike.
     */
    public static final SdlFileId MEDIA_AVS_GRAPHIC =
            new SdlFileId("MediaDefaultGraphic", true);
    public static final SdlFileId MEDIA_PLACEHOLDER_GRAPHIC =
            new SdlFileId("MediaPlaceholderGraphic", true);
    public static final SdlFileId NO_AUTH_SCREEN_GRAPHIC =
            new SdlFileId("NoAuthScreenGraphic-1", true);

    public static final SdlFileId TRANSPARENT_PIXEL =
            new SdlFileId("TransparentPixel", true);

    public static final SdlFileId MANUFACTURER_LOGO =
            new SdlFileId("SdlManufacturerLogo", true);

    public static final SdlFileId WAKE_WORD_ON_SMALL =
            new SdlFileId("WakeWordOnSmallGraphic", true);
    public static final SdlFileId WAKE_WORD_OFF_SMALL =
            new SdlFileId("WakeWordOffSmallGraphic", true);

    public static final SdlFileId THINGS_TO_TRY =
            new SdlFileId("HomeSceneTTT", true);

    /**
     * Creates a temp file Id to be used in the SDL data layer
     *
     * @return The newly created temp file Id
     */
    public static SdlFileId makeTempFileId() {
        // Yields "SdlFileId-0", "SdlFileId-1" and so on, unique within the process even across
        // threads. The counter restarts at 0 with each class load and turns negative after
        // Integer.MAX_VALUE.
        final String identifier = TEMP_IMAGE_ID_PREFIX + TEMP_IMAGE_ID_GENERATOR.getAndIncrement();
        return new SdlFileId(identifier, TEMP_FILE);
    }

    /**
     * The SDL system file flag: used for system default images
     */
    private static final boolean SYSTEM_FILE = true;
    /**
     * The SDL temp file flag: used for images which are uploaded to the SDL device temporarily
     */
    private static final boolean TEMP_FILE = false;
    private static final AtomicInteger TEMP_IMAGE_ID_GENERATOR = new AtomicInteger(0);
    private static final String TEMP_IMAGE_ID_PREFIX = "SdlFileId-";
    private final String mIdentifier;
    private final boolean mIsSystemFile;

    /**
    * Constructor. Identifier denotes SDL device lookup name for this file
    * <p>
    * isSystemFile denotes whether this is a system fileId or a temp fileId
    */
    private SdlFileId(final String identifier, final boolean isSystemFile) {
        mIdentifier = identifier;
        mIsSystemFile = isSystemFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SdlFileId sdlFileId = (SdlFileId) o;

        // A system Id and a temp Id never compare equal, even when they have the same identifier.
        if (mIsSystemFile != sdlFileId.mIsSystemFile) {
            return false;
        }
        return mIdentifier.equals(sdlFileId.mIdentifier);
    }

    /**
     * GetIdentifier denotes SDL device lookup name for this file
     *
     * @return The SDL device file identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public int hashCode() {
        // The identifier is never null: every caller of the private constructor passes a literal
        // or a built string.
        int result = mIdentifier.hashCode();
        result = 31 * result + (mIsSystemFile ? 1 : 0);
        return result;
    }

    /**
     * @return True if this file Id is for a system image, false if it is a temp image Id
     */
    public boolean isIdForSystemFile() {
        return mIsSystemFile;
    }

    @Override
    public String toString() {
        return "SdlFileId{" + "mIdentifier='" + mIdentifier + '\'' + ", mIsSystemFile="
                + mIsSystemFile + '}';
    }
}
