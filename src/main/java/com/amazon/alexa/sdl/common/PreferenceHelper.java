package com.amazon.alexa.sdl.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives the app's default shared preferences: the same instance {@link PreferenceManager} gives, which the settings
 * screen writes.
 */
public class PreferenceHelper {

    /**
     * @param context any context of the app.
     * @return the default shared preferences.
     */
    public SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @param context any context of the app.
     * @return an editor of the default shared preferences.
     */
    public SharedPreferences.Editor getDefaultSharedPreferencesEditor(Context context) {
        return getDefaultSharedPreferences(context).edit();
    }
}
