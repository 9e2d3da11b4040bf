package com.amazon.alexa.sdl.navigation.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.amazon.alexa.sdl.appstate.ActionableBroadcastReceiver;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker.ApplicationState;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker.ApplicationStateChangeListener;
import com.amazon.alexa.sdl.appstate.DeviceLockScreenStatusChecker;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.navigation.NavigationIntentCache;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lexus.lexusalexa.R;

/**
 * Hands a route to a map app on the phone or broadcasts it locally. It also holds the flags for
 * the spoken no-nav-app prompt.
 */
public class AppBasedNavigationProvider implements NavigationProvider, ApplicationStateChangeListener {

    private static final String TAG = AppBasedNavigationProvider.class.getSimpleName();

    private static final int PROVIDER_NAME_RESOURCE_ID = R.string.nav_provider_mobile_app;
    private static final int OPEN_PROMPT_RESOURCE_ID = R.string.open_prompt_open_in_app;

    private final Context mContext;
    private final DeviceLockScreenStatusChecker mDeviceLockScreenStatusChecker;
    private final ActionableBroadcastReceiver mScreenUnlockActionableBroadcastReceiver;
    private final NavigationIntentCache mNavigationIntentCache;

    /**
     * Set here when no navigation intent can be built. The speech-finished receiver and the
     * prompt's completion listener read and clear them, and volatile makes each write visible
     * across threads.
     */
    private volatile boolean mShouldPlayNoNavPrompt;
    private volatile boolean mIsPlayingNoNavPrompt;

    /**
     * Starts INACTIVE, so canNavigateInCurrentApplicationState returns false until the first state
     * change arrives.
     */
    private ApplicationState mCurrentApplicationState;

    private ApplicationStateTracker mApplicationStateTracker;

    /**
     * The mobile app provider is always available.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    public AppBasedNavigationProvider(final Context context, final DeviceLockScreenStatusChecker deviceLockedChecker,
            final ActionableBroadcastReceiver screenUnlockActionableBroadcastReceiver,
            final NavigationIntentCache navigationIntentCache, ApplicationStateTracker applicationStateTracker) {
        mContext = Preconditions.checkNotNull(context);
        mDeviceLockScreenStatusChecker = Preconditions.checkNotNull(deviceLockedChecker);
        mScreenUnlockActionableBroadcastReceiver =
                Preconditions.checkNotNull(screenUnlockActionableBroadcastReceiver);
        mNavigationIntentCache = Preconditions.checkNotNull(navigationIntentCache);
        mCurrentApplicationState = ApplicationState.INACTIVE;

        // The unlock receiver is registered during construction. Each ACTION_USER_PRESENT then
        // replays the cached intent until the state becomes CLOSED.
        registerScreenLockBroadcastReceiver();
        this.mApplicationStateTracker = applicationStateTracker;
    }

    /**
     * Creates a runnable that can be executed (at a later time, if desired) to send the cached
     * navigation intent, either as a local broadcast or via {@code startActivity}.
     *
     * @return The runnable. Will not be {@code null}.
     */
    private Runnable createSendCachedNavigationIntentRunnable() {
        // Capture the NavigationIntentCache in a local variable for the returned runnable.
        final NavigationIntentCache navIntentCacheInstance = NavigationIntentCache.getInstance();
        return new Runnable() {
            @Override
            public void run() {
                // If nothing is cached, an unlock does nothing.
                final Optional<Intent> optional = navIntentCacheInstance.fetchNavigationIntent();

                if (!optional.isPresent()) {
                    return;
                }

                /*
                 * Ensure intent actually has action of START_NAVIGATION_ACTION before it is LocalBroadcasted out.
                 */
                if ("com.amazon.alexa.sdl.START_NAVIGATION_ACTION".equals(optional.get().getAction())) {
                    new LocalBroadcaster(mContext).broadcast(optional.get());
                } else {
                    // 313 is the same notification id that executeNavigation posts. Cancelling it
                    // here removes that notification once the map app has been started.
                    mContext.startActivity(optional.get());

                    // Removes the notification when the user is able to see that the navigation app has started.
                    NotificationManagerCompat.from(mContext).cancel(Constants.NAVIGATION_NOTIFICATION_ID);
                }
            }
        };
    }

    /**
     * Returns {@code true} in this implementation.
     *
     * @return {@code true}, since the mobile nav provider requires the user to interact with the phone
     *         to start navigation.
     */
    @Override
    public boolean isMobileInteractionRequired() {
        return true;
    }

    private void registerScreenLockBroadcastReceiver() {
        final Runnable runnable = createSendCachedNavigationIntentRunnable();
        mScreenUnlockActionableBroadcastReceiver.setAction(Intent.ACTION_USER_PRESENT, runnable);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mScreenUnlockActionableBroadcastReceiver, intentFilter);
    }

    /**
     * IllegalArgumentException means the receiver is not registered, so a repeated CLOSED change
     * does not throw.
     */
    private void unregisterScreenLockBroadcastReceiver() {
        try {
            if (mScreenUnlockActionableBroadcastReceiver != null) {
                mContext.unregisterReceiver(mScreenUnlockActionableBroadcastReceiver);
            }
        } catch (IllegalArgumentException ignored) {
            /*
             * Indicates the receiver was already not registered
             * but also doesn't create a state we actually care about.
             */
        }
    }

    /**
     * Determines if navigation can be started using the current provider. For the mobile based
     * provider, navigation can only start while the application is active.
     *
     * @return Boolean indicating if navigation can start.
     */
    @Override
    public boolean canNavigateInCurrentApplicationState() {
        return ApplicationState.ACTIVE == mCurrentApplicationState;
    }

    @Override
    public void onApplicationStateChanged(final ApplicationState applicationState) {
        mCurrentApplicationState = applicationState;
        // Only CLOSED unregisters, and nothing in this class registers again. After CLOSED,
        // unlocking no longer replays the cached intent.
        if (ApplicationState.CLOSED == applicationState) {
            unregisterScreenLockBroadcastReceiver();
        }
    }

    public boolean isPlayingNoNavPrompt() {
        return mIsPlayingNoNavPrompt;
    }

    public boolean shouldPlayNoNavPrompt() {
        return mShouldPlayNoNavPrompt;
    }

    public void setIsPlayingNoNavPrompt(final boolean isPlaying) {
        mIsPlayingNoNavPrompt = isPlaying;
    }

    public void setShouldPlayNoNavPrompt(final boolean shouldPlay) {
        mShouldPlayNoNavPrompt = shouldPlay;
    }

    /**
     * Triggers a launch of the currently set device Map Application using an implicit intent.
     * If the device map application is not present performs the local intent broadcast.
     *
     */
    @Override
    public void executeNavigation(final LocationData locationData) {
        // Order of choice: if a default map is set, Utilities builds a map intent. Otherwise, if
        // some app handles the geo query, a local START_NAVIGATION_ACTION broadcast is used.
        // Otherwise there is no intent.
        Optional<Intent> optional = Optional.absent();
        /*
         * Block create navigation intent until the DEFAULT_MAP_PREFERENCE is set (i.e. when a map app is theoretically
         * installed).
         */
        if (Utilities.isDefaultMapApplicationSet(mContext)) {
            optional = Utilities.createNavigationIntent(locationData, mContext);
        }
        /*
         * With no default map set, fall back to a broadcast intent if a map application is available.
         */
        else if (Utilities.getDefaultMapApplication("geo:0,0?q=%f,%f", mContext)
                .isPresent()) {
            optional = Optional.of(Utilities.createBroadcastStartNavigationIntent(locationData));
        }

        // With no intent only the flag is set. The prompt itself plays later, when the
        // speech-finished broadcast arrives.
        if (!optional.isPresent()) {
            setShouldPlayNoNavPrompt(true);
            return;
        }

        final Intent intent = optional.get();

        // Cache the navigation intent.
        mNavigationIntentCache.storeNavigationIntent(intent);

        // The broadcast path posts no notification. Only the startActivity path can post one.
        if ("com.amazon.alexa.sdl.START_NAVIGATION_ACTION".equals(intent.getAction())) {
            // Broadcast the start navigation intent locally.
            new LocalBroadcaster(mContext).broadcast(intent);
        } else {
            // If we do have a map installed, launch it directly.
            mContext.startActivity(intent);

            /*
             * Based on app state, the notification may not be necessary.
             *
             */
            if (mApplicationStateTracker.getCurrentState() != ApplicationState.ACTIVE
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                /*
                 * Intent will launch Nav app; PendingIntent is for user tap on notification.
                 */
                final PendingIntent notificationTapPendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

                SharedPreferences defaultPreferences =
                        new PreferenceHelper().getDefaultSharedPreferences(mContext);
                final String defaultMapPreference =
                        defaultPreferences.getString("com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE", null);

                final String defaultMapPackage =
                        defaultPreferences.getString("com.amazon.alexa.sdl.DEFAULT_MAP_PACKAGE", null);

                // Stays null if the package is not found. The notification then shows no large
                // icon.
                Bitmap mapLargeIcon = null;
                try {
                    Drawable mapIcon = mContext.getPackageManager().getApplicationIcon(defaultMapPackage);
                    mapLargeIcon = Utilities.bitmapFromDrawable(mapIcon);
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                /*
                 * Notification Icons (the small one is necessary)
                 */
                final NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(mContext, Utilities.getAppNotificationChannelId(mContext))
                        .setSmallIcon(R.drawable.ic_app_icon)    // small icon
                        .setLargeIcon(mapLargeIcon)    // large icon
                        .setContentTitle(defaultMapPreference)
                        .setContentText(Utilities.getStringResource(mContext, R.string.notification_begin_navigation))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(notificationTapPendingIntent)
                        .setAutoCancel(true);    // Notification is dismissed when tapped (without this, user has to explicitly dismiss)

                // Post the notification.
                NotificationManagerCompat.from(mContext).notify(
                        Constants.NAVIGATION_NOTIFICATION_ID,
                        notificationBuilder.build());
            }
        }
    }

    /**
     * Returns the friendly name of the this nav provider.
     */
    @Override
    public String getName() {
        return Utilities.getStringResource(mContext, PROVIDER_NAME_RESOURCE_ID);
    }

    /**
     * Returns a string containing a prompt to be read by Alexa for the current provider.
     */
    @Override
    public String openPrompt() {
        return Utilities.getStringResource(mContext, OPEN_PROMPT_RESOURCE_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NavigationProviderIdentifier getNavigationProviderIdentifier() {
        return NavigationProviderIdentifier.APP_BASED;
    }
}
