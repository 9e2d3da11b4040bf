/*
 * Static helpers for the settings screen: building the feedback survey URL from the app version,
 * the OS level and the HMI software version, checking connectivity and showing a dialog when
 * offline, and reporting whether runtime permissions apply.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.amazon.alexa.sdl.RegistrationData;
import com.amazon.alexa.sdl.RegistrationDataCache;
import com.amazon.alexa.sdl.amazonalexaauto.dialog.DialogHelper;
import com.amazon.alexa.sdl.common.ConnectionManager;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.google.common.base.Optional;

import java.util.Locale;

public final class Util {
    private Util() {}

    /**
     * The three %s placeholders are filled in order with the app version, the OS string and the
     * HMI version string.
     */
    private static final String URL_FORMAT = "https://feedback.example/SE/?SID=YOUR_SURVEY_ID&appVersion=%s&osVersion=%s&sync3VString=%s";
    private static final String NOT_PRESENT = "NotPresent";


    /**
     * For example SDK level 30 gives "Android-30"; Locale.ENGLISH keeps the formatting independent
     * of the device locale.
     */
    public static String generateFeedbackUrl(Context context) {
        String osString = "Android-" + Build.VERSION.SDK_INT;
        return String.format(Locale.ENGLISH,
                URL_FORMAT,
                "1.0.11",
                osString,
                getHmiSoftwareVersionString(context));
    }

    /**
     * Lookup order: the HMI version in the cached registration data, then the HMISoftwareVersion
     * preference, then "NotPresent" when neither exists.
     */
    public static String getHmiSoftwareVersionString(Context context) {
        Optional<RegistrationData> registrationData = RegistrationDataCache.getInstance().getRegistrationData();
        if(registrationData.isPresent()) {
            Optional<String> sync3VString = registrationData.get().getHMIVersionString();
            if (sync3VString.isPresent()) {
                return sync3VString.get();
            }
        }
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        final SharedPreferences pref = preferenceHelper.getDefaultSharedPreferences(context);
        String historicalSync3VString = pref.getString("HMISoftwareVersion", null);
        if (historicalSync3VString != null) {
            return historicalSync3VString;
        }
        return NOT_PRESENT;
    }

    /**
     * Returns true only when it has shown the no-internet dialog; callers go ahead with network
     * actions when it returns false.
     */
    public static boolean showNoInternetDialogIfNecessary(final Context context) {
        ConnectionManager connectionManager = new ConnectionManager();
        if (connectionManager.hasActiveInternetConnection(context)) {
            return false;
        } else {
            DialogHelper.createNoInternetDialog(context).show();
            return true;
        }
    }

    public static boolean isRuntimePermissionsRequired() {
        // Constant true, so callers always take the runtime-permission path.
        return true;
    }
}
