/*
 * Pairs each notification identifier with a fixed integer and a fixed text string for SDL, and
 * converts integers back into identifiers. Each constant stores its integer and string in fields
 * set by the constructor, which toRawValue and getString read back. fromRawValue goes the other
 * way through a static immutable map keyed by a second, separately declared set of integer
 * constants, and returns an absent Optional for any integer not in that map.
 */
package com.amazon.alexa.sdl;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public enum SdlNotificationId {
    /**
     * The qualified SdlNotificationId prefix lets these arguments name text fields declared
     * further down, which a simple name could not do here; because those fields are compile-time
     * String constants, their values are inlined rather than read while still unset.
     */
    PTT_BUTTON_SMALL(0, SdlNotificationId.PTT_BUTTON_SMALL_TEXT),
    PTT_BUTTON_LARGE(1, SdlNotificationId.PTT_BUTTON_LARGE_TEXT),
    /**
     * The integers are not contiguous, with 20000 here and the rest between 0 and 25, so 2, 6 and
     * 13 match no constant and fromRawValue returns absent for them.
     */
    ASK_ALEXA_COMMAND(20000, SdlNotificationId.ASK_ALEXA_COMMAND_TEXT),
    NAVIGATE_TO_HOME(3, SdlNotificationId.NAVIGATE_TO_HOME_TEXT),
    NAVIGATE_TO_MEDIA(4, SdlNotificationId.NAVIGATE_TO_MEDIA_TEXT),
    NAVIGATE_TO_THINGS_TO_TRY(5, SdlNotificationId.NAVIGATE_TO_THINGS_TO_TRY_TEXT),
    GETTING_STARTED(23, SdlNotificationId.GETTING_STARTED_TEXT),
    ALEXAS_TALENTS(24, SdlNotificationId.ALEXAS_TALENTS_TEXT),
    ENTERTAINMENT(19, SdlNotificationId.ENTERTAINMENT_TEXT),
    WEATHER(7, SdlNotificationId.WEATHER_TEXT),
    SMART_HOME(8, SdlNotificationId.SMART_HOME_TEXT),
    NEWS_AND_INFORMATION(9, SdlNotificationId.NEWS_AND_INFORMATION_TEXT),
    NAVIGATION(11, SdlNotificationId.NAVIGATION_TEXT),
    TRAFFIC_INFORMATION(12, SdlNotificationId.TRAFFIC_INFORMATION_TEXT),
    SKILLS(10, SdlNotificationId.SKILLS_TEXT),
    LISTS(14, SdlNotificationId.LISTS_TEXT),
    SHOPPING(15, SdlNotificationId.SHOPPING_TEXT),
    QUESTIONS_AND_ANSWERS(16, SdlNotificationId.QUESTIONS_AND_ANSWERS_TEXT),
    SPORTS(17, SdlNotificationId.SPORTS_TEXT),
    CALENDAR(18, SdlNotificationId.CALENDAR_TEXT),
    MOVIES_AND_SHOWTIMES(25, SdlNotificationId.MOVIES_AND_SHOWTIMES_TEXT),
    /**
     * getString yields "disableWakeWord" for this constant, and "cancelDisable" and
     * "affirmDisable" for the next two, so the text differs from the constant names.
     */
    TOGGLE_WAKE_WORD(20, SdlNotificationId.TOGGLE_WAKE_WORD_TEXT),
    CANCEL_TOGGLE_WAKE_WORD(21, SdlNotificationId.CANCEL_TOGGLE_WAKE_WORD_TEXT),
    AFFIRM_TOGGLE_WAKE_WORD(22, SdlNotificationId.AFFIRM_TOGGLE_WAKE_WORD_TEXT);

    // Raw values
    private static final int PTT_BUTTON_SMALL_RAW_VALUE = 0;
    /**
     * These integers repeat the constructor arguments and only feed the lookup map; each must
     * equal its constant's argument, or fromRawValue(x).get().toRawValue() would not give back x.
     * All 24 currently match.
     */
    private static final int PTT_BUTTON_LARGE_RAW_VALUE = 1;
    private static final int ASK_ALEXA_COMMAND_RAW_VALUE = 20000;
    private static final int NAVIGATE_TO_HOME_RAW_VALUE = 3;
    private static final int NAVIGATE_TO_MEDIA_RAW_VALUE = 4;
    private static final int NAVIGATE_TO_THINGS_TO_TRY_RAW_VALUE = 5;
    private static final int GETTING_STARTED_RAW_VALUE = 23;
    private static final int ALEXAS_TALENTS_RAW_VALUE = 24;
    private static final int ENTERTAINMENT_RAW_VALUE = 19;
    private static final int WEATHER_RAW_VALUE = 7;
    private static final int SMART_HOME_RAW_VALUE = 8;
    private static final int NEWS_AND_INFORMATION_RAW_VALUE = 9;
    private static final int NAVIGATION_RAW_VALUE = 11;
    private static final int TRAFFIC_INFORMATION_RAW_VALUE = 12;
    private static final int SKILLS_RAW_VALUE = 10;
    private static final int LISTS_RAW_VALUE = 14;
    private static final int SHOPPING_RAW_VALUE = 15;
    private static final int QUESTIONS_AND_ANSWERS_RAW_VALUE = 16;
    private static final int SPORTS_RAW_VALUE = 17;
    private static final int CALENDAR_RAW_VALUE = 18;
    private static final int MOVIES_AND_SHOWTIMES_RAW_VALUE = 25;
    private static final int TOGGLE_WAKE_WORD_RAW_VALUE = 20;
    private static final int CANCEL_TOGGLE_WAKE_WORD_RAW_VALUE = 21;
    /**
     * Keys must stay distinct, because ImmutableMap's builder throws IllegalArgumentException on a
     * duplicate key at build(), which would make initializing the whole enum fail.
     */
    private static final int AFFIRM_TOGGLE_WAKE_WORD_RAW_VALUE = 22;

    // Text values
    private static final String PTT_BUTTON_SMALL_TEXT = "pttButtonSmall";
    private static final String PTT_BUTTON_LARGE_TEXT = "pttButtonLarge";
    private static final String ASK_ALEXA_COMMAND_TEXT = "askAlexaCommand";
    private static final String WEATHER_TEXT = "weather";
    private static final String SKILLS_TEXT = "skills";
    private static final String NAVIGATION_TEXT = "navigation";
    private static final String LISTS_TEXT = "lists";
    private static final String SHOPPING_TEXT = "shopping";
    private static final String QUESTIONS_AND_ANSWERS_TEXT = "questionsAndAnswers";
    private static final String SPORTS_TEXT = "sports";
    private static final String CALENDAR_TEXT = "calendar";
    private static final String ENTERTAINMENT_TEXT = "entertainment";
    private static final String SMART_HOME_TEXT = "smartHome";
    private static final String TRAFFIC_INFORMATION_TEXT = "trafficInformation";
    private static final String NEWS_AND_INFORMATION_TEXT = "newsAndInformation";
    private static final String NAVIGATE_TO_HOME_TEXT = "navigateToHome";
    private static final String NAVIGATE_TO_MEDIA_TEXT = "navigateToMedia";
    private static final String NAVIGATE_TO_THINGS_TO_TRY_TEXT = "navigateToThingsToTry";
    private static final String GETTING_STARTED_TEXT = "gettingStarted";
    private static final String ALEXAS_TALENTS_TEXT = "alexasTalents";
    private static final String MOVIES_AND_SHOWTIMES_TEXT = "moviesAndShowtimes";
    private static final String TOGGLE_WAKE_WORD_TEXT = "disableWakeWord";
    private static final String CANCEL_TOGGLE_WAKE_WORD_TEXT = "cancelDisable";
    private static final String AFFIRM_TOGGLE_WAKE_WORD_TEXT = "affirmDisable";

    // Maps the raw values to the simplified enum
    private static final Map<Integer, SdlNotificationId> VALID_ID_TO_NOTIFICATION_ID_MAP =
            ImmutableMap.<Integer, SdlNotificationId>builder()
                    .put(PTT_BUTTON_SMALL_RAW_VALUE, PTT_BUTTON_SMALL)
                    .put(PTT_BUTTON_LARGE_RAW_VALUE, PTT_BUTTON_LARGE)
                    .put(ASK_ALEXA_COMMAND_RAW_VALUE, ASK_ALEXA_COMMAND)
                    .put(NAVIGATE_TO_HOME_RAW_VALUE, NAVIGATE_TO_HOME)
                    .put(NAVIGATE_TO_MEDIA_RAW_VALUE, NAVIGATE_TO_MEDIA)
                    .put(NAVIGATE_TO_THINGS_TO_TRY_RAW_VALUE, NAVIGATE_TO_THINGS_TO_TRY)
                    .put(GETTING_STARTED_RAW_VALUE, GETTING_STARTED)
                    .put(ALEXAS_TALENTS_RAW_VALUE, ALEXAS_TALENTS)
                    .put(ENTERTAINMENT_RAW_VALUE, ENTERTAINMENT)
                    .put(WEATHER_RAW_VALUE, WEATHER)
                    .put(SMART_HOME_RAW_VALUE, SMART_HOME)
                    .put(NEWS_AND_INFORMATION_RAW_VALUE, NEWS_AND_INFORMATION)
                    .put(NAVIGATION_RAW_VALUE, NAVIGATION)
                    .put(TRAFFIC_INFORMATION_RAW_VALUE, TRAFFIC_INFORMATION)
                    .put(SKILLS_RAW_VALUE, SKILLS)
                    .put(LISTS_RAW_VALUE, LISTS)
                    .put(SHOPPING_RAW_VALUE, SHOPPING)
                    .put(QUESTIONS_AND_ANSWERS_RAW_VALUE, QUESTIONS_AND_ANSWERS)
                    .put(SPORTS_RAW_VALUE, SPORTS)
                    .put(CALENDAR_RAW_VALUE, CALENDAR)
                    .put(MOVIES_AND_SHOWTIMES_RAW_VALUE, MOVIES_AND_SHOWTIMES)
                    .put(TOGGLE_WAKE_WORD_RAW_VALUE, TOGGLE_WAKE_WORD)
                    .put(CANCEL_TOGGLE_WAKE_WORD_RAW_VALUE, CANCEL_TOGGLE_WAKE_WORD)
                    .put(AFFIRM_TOGGLE_WAKE_WORD_RAW_VALUE, AFFIRM_TOGGLE_WAKE_WORD)
                    .build();

    /**
     * Both fields are fixed per constant during class initialization and never reassigned, so the
     * accessors return the same values for the life of the process.
     */
    private final int mRawValue;
    private final String mName;

    SdlNotificationId(int rawValue, String name) {
        this.mRawValue = rawValue;
        this.mName = name;
    }

    /**
     * Converts the raw value to an SdlNotificationId.
     *
     * @param rawValue The integer version of the notification.
     * @return The corresponding SdlNotificationId if supported.
     */
    public static Optional<SdlNotificationId> fromRawValue(int rawValue) {
        // Static fields initialize after the enum constants, so every map value is already
        // non-null here. The containsKey check guards Optional.of, which would throw on the null
        // that get returns for an unknown key. For example, 20000 finds ASK_ALEXA_COMMAND, while 2
        // falls through to absent.
        if (VALID_ID_TO_NOTIFICATION_ID_MAP.containsKey(rawValue)) {
            return Optional.of(VALID_ID_TO_NOTIFICATION_ID_MAP.get(rawValue));
        }

        // This covers every int outside the 24 keys, negatives included.
        return Optional.absent();
    }

    /**
     * @return The notification action's string for SDL.
     */
    public String getString() {
        // Returns the text given at construction, e.g. "smartHome" for SMART_HOME, not the
        // "SMART_HOME" that name() would return.
        return this.mName;
    }

    /**
     * @return The notification actions integer value.
     */
    public int toRawValue() {
        // Returns the constructor argument, not a value derived from ordinal or declaration order;
        // e.g. SKILLS gives 10 although it is declared after NAVIGATION with 11.
        return this.mRawValue;
    }
}
