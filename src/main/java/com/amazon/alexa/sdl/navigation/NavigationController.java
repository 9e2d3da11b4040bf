package com.amazon.alexa.sdl.navigation;

import com.amazon.alexa.sdl.navigation.provider.NavigationProvider;
import com.google.common.base.Optional;

import java.util.Collection;

/**
 * Starts turn-by-turn navigation to a destination with the best of its navigation providers.
 */
public interface NavigationController {
    /**
     * Adds a provider, replacing any provider with the same identifier.
     *
     * @param navigationProvider The provider to add.
     */
    void addNavigationProvider(NavigationProvider navigationProvider);

    /**
     * @param navigationProviderIdentifier Which provider to look up.
     * @return The provider registered under the identifier, or absent.
     */
    Optional<NavigationProvider> getNavigationProvider(
            NavigationProvider.NavigationProviderIdentifier navigationProviderIdentifier);

    /**
     * Starts navigation to the destination now.
     *
     * @param locationData The destination.
     */
    void navigate(LocationData locationData);

    /**
     * Starts navigation to the destination now if the chosen provider can, otherwise keeps it and
     * starts it once the app becomes active.
     *
     * @param locationData The destination.
     */
    void navigateWhenPossible(LocationData locationData);

    /**
     * Replaces all providers with the given ones.
     *
     * @param navigationProviders The providers to use.
     */
    void setNavigationProviders(Collection<NavigationProvider> navigationProviders);
}
