package com.amazon.alexa.sdl.navigation;

import android.content.Intent;

import com.google.common.base.Optional;

/**
 * Keeps the last navigation intent that could not be started while the app was in the background,
 * so it can be started later (on unlock), for the whole process.
 */
public class NavigationIntentCache {
    private static final String TAG = NavigationIntentCache.class.getSimpleName();

    private static final NavigationIntentCache INSTANCE = new NavigationIntentCache();

    private Optional<Intent> mNavigationIntent = Optional.absent();

    private NavigationIntentCache() {
    }

    /**
     * @return the process-wide cache.
     */
    public static NavigationIntentCache getInstance() {
        return INSTANCE;
    }

    /**
     * Stores an intent, replacing any earlier one.
     *
     * @param intent the navigation intent.
     */
    public synchronized void storeNavigationIntent(Intent intent) {
        mNavigationIntent = Optional.of(intent);
    }

    /**
     * Takes the stored intent out of the cache, so it is started once.
     *
     * @return the intent, if one was stored.
     */
    public synchronized Optional<Intent> fetchNavigationIntent() {
        Optional<Intent> intent = mNavigationIntent;
        mNavigationIntent = Optional.absent();
        return intent;
    }

    /**
     * Drops the stored intent.
     */
    public synchronized void clear() {
        mNavigationIntent = Optional.absent();
    }
}
