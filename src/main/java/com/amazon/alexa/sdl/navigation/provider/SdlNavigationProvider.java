/*
 * Navigation provider that hands a destination to the SDL application manager, so navigation runs
 * on the head unit without the user touching the phone. Availability is a flag switched by
 * makeAvailable and makeUnavailable, but a GPS menu preference set to off overrides it. The
 * application-state check always allows navigation.
 */
package com.amazon.alexa.sdl.navigation.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.SdlApplicationManager;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Preconditions;
import com.lexus.lexusalexa.R;

public class SdlNavigationProvider implements NavigationProvider {

    private static final String EXECUTE_NAVIGATION = "executeNavigation";

    private static final int PROVIDER_NAME_RESOURCE_ID = R.string.nav_provider_sdl_nav;
    private static final int OPEN_PROMPT_RESOURCE_ID = R.string.open_prompt_show_on_head_unit;

    /**
     * Starts false, so the provider reports unavailable until makeAvailable is called.
     */
    private boolean mIsAvailable;
    private final SdlApplicationManager mApplicationManager;

    private final Context mContext;

    @VisibleForTesting
    public SdlNavigationProvider(final SdlApplicationManager applicationManager, final Context context) {
        mApplicationManager = Preconditions.checkNotNull(applicationManager);
        mContext = Preconditions.checkNotNull(context);
        mIsAvailable = false;
    }

    @Override
    public boolean isAvailable() {
        // Unavailable if the user has turned off GPS in the menu.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing preference defaults to true, so GPS counts as on until the user turns the menu
        // toggle off; with the toggle off, false is returned even after makeAvailable.
        final boolean androidGpsIsEnabled = prefs.getBoolean("menu_gps_toggle", true);
        if (!androidGpsIsEnabled) {
            return false;
        }
        return mIsAvailable;
    }

    public void makeAvailable() {
        mIsAvailable = true;
    }

    public void makeUnavailable() {
        mIsAvailable = false;
    }

    @Override
    public boolean canNavigateInCurrentApplicationState() {
        // Unlike the app-based provider, which needs the ACTIVE state, this provider does not
        // depend on application state.
        return true;
    }

    @Override
    public boolean isMobileInteractionRequired() {
        // Users do not explicitly have to interact with the mobile app in order to start navigation when using
        // the SDL navigation provider.
        return false;
    }

    @Override
    public void executeNavigation(final LocationData locationData) {
        // Delegates directly to the application manager without checking isAvailable or the GPS
        // preference.
        mApplicationManager.startNavigation(locationData);
    }

    @Override
    public String getName() {
        return Utilities.getStringResource(mContext, PROVIDER_NAME_RESOURCE_ID);
    }

    @Override
    public String openPrompt() {
        return Utilities.getStringResource(mContext, OPEN_PROMPT_RESOURCE_ID);
    }

    @Override
    public NavigationProviderIdentifier getNavigationProviderIdentifier() {
        return NavigationProviderIdentifier.SDL_NAV;
    }
}
