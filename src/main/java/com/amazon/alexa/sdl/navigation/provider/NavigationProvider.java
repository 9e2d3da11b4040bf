package com.amazon.alexa.sdl.navigation.provider;

import com.amazon.alexa.sdl.navigation.LocationData;

/**
 * Something that can start turn-by-turn navigation to a destination, such as the head unit's own
 * navigation or a map app on the phone.
 */
public interface NavigationProvider {
    /**
     * Identifies each kind of provider; a controller holds at most one provider of each.
     */
    enum NavigationProviderIdentifier {
        /** A map app on the phone. */
        APP_BASED,
        /** The head unit's navigation, reached through SDL. */
        SDL_NAV
    }

    /**
     * @return Whether the provider can be used at all right now.
     */
    boolean isAvailable();

    /**
     * @return Whether the user has to act on the phone for navigation to start.
     */
    boolean isMobileInteractionRequired();

    /**
     * @return Whether navigation can start in the app's current state (for example, only while the
     *         app is in the foreground).
     */
    boolean canNavigateInCurrentApplicationState();

    /**
     * Starts navigation to the destination.
     *
     * @param locationData The destination.
     */
    void executeNavigation(LocationData locationData);

    /**
     * @return The provider's name, as used in metrics.
     */
    String getName();

    /**
     * @return A prompt for Alexa to speak telling where the route opens.
     */
    String openPrompt();

    /**
     * @return Which kind of provider this is.
     */
    NavigationProviderIdentifier getNavigationProviderIdentifier();
}
