package com.amazon.alexa.sdl.amazonalexaauto;

import android.Manifest;

import com.amazon.alexa.sdl.common.build.BuildFlavor;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Shared keys, request codes and lists for this package.
 */
public final class Constants {

    private Constants() {
    }

    // Key for URL
    public static final String URL_KEY = "url";

    // SharedPreferences for the app
    public static final String ALEXA_SDL_SAMPLE_PREFERENCES = "com.amazon.alexa.sdl.sample";

    // Request code when requesting location permission
    public static final int REQUEST_LOCATION_CODE = 1;
    /**
     * Request codes must stay distinct so results can be told apart in the activity callbacks.
     */
    public static final int REQUEST_MIC_PERMISSION_CODE = 2;
    public static final int REQUEST_LOCATION_PERMISSION_CODE = 3;

    /**
     * Passed to startResolutionForResult by LocationToggleController.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 4;

    public static final int REQUEST_ALL_PERMISSIONS_CODE = 5;

    // First run preference to track if this is first run or not
    public static final String IS_FIRST_RUN = "isFirstRun";

    // Preference to track if the MapToLwa flow was initiated
    public static final String IS_SWITCHING_FROM_MAP_TO_LWA = "isMapToLwaSwitch";

    // First run preference to track if this is first run after gps update or not
    public static final String IS_FIRST_RUN_AFTER_GPS_UPDATE = "isFirstRunAfterGpsUpdate";

    // Preference to store whether the companion app was not present on the last run
    public static final String PREF_COMPANION_APP_NOT_PRESENT_ON_LAST_RUN = "companionAppNotPresentOnLastRun";

    // URL for the Feedback form
    public static final String CS_FEEDBACK_URL = "https://feedback.example/contactus/feedback/on/AlexaAutoCantilever/AlexaAutoAndroid";

    /**
     * Flavors for which the feedback button is hidden.
     */
    public static final List<BuildFlavor> RELEASE_BUILDS = ImmutableList.of(BuildFlavor.TOYOTA_RELEASE_BUILD, BuildFlavor.LEXUS_RELEASE_BUILD);

    /**
     * A missing entry shows the permissions dialog on resume in Toyota or Lexus variants.
     */
    public static final List<String> REQUIRED_PERMISSIONS = ImmutableList.of(Manifest.permission.RECORD_AUDIO);

    /**
     * Superset of REQUIRED_PERMISSIONS that adds fine location.
     */
    public static final List<String> ALL_PERMISSIONS = ImmutableList.of(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION);
}
