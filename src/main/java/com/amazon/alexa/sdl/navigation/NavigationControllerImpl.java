/*
 * Picks which registered navigation provider handles a destination, runs it, and counts each
 * launch in a metric tagged with the provider's name. Providers sit in a map keyed by their
 * identifier, filled through addNavigationProvider or setNavigationProviders, and every launch
 * goes through getPossibleProviders, which keeps only the available ones and chooses among them.
 * In Toyota or Lexus builds, navigate first sends the location to the vehicle through
 * SdlRequestClient and falls back to a provider only if that request fails or returns a
 * non-SUCCESS result. navigateWhenPossible instead defers when the chosen provider cannot act in
 * the current application state, keeping the destination until onApplicationStateChanged reports
 * ACTIVE.
 */
package com.amazon.alexa.sdl.navigation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.amazon.alexa.sdl.RegistrationData;
import com.amazon.alexa.sdl.RegistrationDataCache;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.navigation.provider.NavigationProvider;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.VehicleType;
import com.smartdevicelink.proxy.rpc.enums.Result;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Preconditions.checkNotNull;

public class NavigationControllerImpl implements NavigationController, ApplicationStateTracker.ApplicationStateChangeListener{
    private static final String TAG = NavigationControllerImpl.class.getSimpleName();

    /**
     * Model codes, compared against the part of the vehicle model string before its first dot,
     * that get the SDL_NAV provider in Toyota or Lexus builds.
     */
    private static final List<String> TOYOTA_MODELS_WITH_NATIVE_NAVIGATION = ImmutableList.of(
            "102", "202");

    private final DcmMetricsHelper mDcmMetricsHelper;

    private NavigationUserNotifier mNavigationUserNotifier;
    private Map<NavigationProvider.NavigationProviderIdentifier, NavigationProvider> mNavigationProviders;
    /**
     * Holds at most one deferred destination; a newer deferral replaces an older one.
     */
    private Optional<LocationData> mCachedLocationData;

    private SdlRequestClient mSdlRequestClient;

    public NavigationControllerImpl(@NonNull final NavigationUserNotifier navigationUserNotifier,
                                    @NonNull final Context context,
                                    @NonNull final SdlRequestClient sdlRequestClient) {
        this(navigationUserNotifier, new DcmMetricsHelper(context), sdlRequestClient);
    }

    @VisibleForTesting
    NavigationControllerImpl(@NonNull NavigationUserNotifier navigationUserNotifier,
                             @NonNull DcmMetricsHelper dcmMetricsHelper,
                             @NonNull SdlRequestClient sdlRequestClient) {

        mNavigationUserNotifier = checkNotNull(navigationUserNotifier);
        // Keyed by identifier, so registering a second provider with the same identifier replaces
        // the first.
        mNavigationProviders = new HashMap<NavigationProvider.NavigationProviderIdentifier, NavigationProvider>();
        mCachedLocationData = absent();
        mDcmMetricsHelper = checkNotNull(dcmMetricsHelper);
        mSdlRequestClient = checkNotNull(sdlRequestClient);
    }

    /**
     *
     * @param modelNoYear The format of the model parameter is <model>.<year>.
     * @return the part before the first dot, or absent if there is none
     */
    private Optional<String>  extractModelCodeFromModel(final String modelNoYear) {

        // A missing model string leads the caller to choose APP_BASED.
        if (modelNoYear == null) {
            return Optional.absent();
        }

        // The dot is escaped because split takes a regex. For example, "A1.B" yields "A1", and ""
        // yields a single empty element and so an empty code.
        final String[] splitModelCode = modelNoYear.split("\\.");

        // split drops trailing empty strings, so an input made only of dots such as "." gives a
        // zero-length array and absent.
        if (splitModelCode.length > 0) {
            return Optional.of(splitModelCode[0]);
        }

        return Optional.absent();
    }

    private Map<NavigationProvider.NavigationProviderIdentifier, NavigationProvider> getAvailableProviders() {
        // Builds an immutable snapshot of the available providers; the caller sees none added
        // later.
        final ImmutableMap.Builder<NavigationProvider.NavigationProviderIdentifier, NavigationProvider> availableProviderBuilder = ImmutableMap.builder();
        for (Map.Entry<NavigationProvider.NavigationProviderIdentifier, NavigationProvider> providerMapEntry : mNavigationProviders.entrySet()) {
            // Only providers that currently report isAvailable() are candidates.
            if (providerMapEntry.getValue().isAvailable()) {
                availableProviderBuilder.put(providerMapEntry);
            }
        }
        return availableProviderBuilder.build();
    }

    private NavigationProvider getPossibleProviders() {

        final Map<NavigationProvider.NavigationProviderIdentifier, NavigationProvider> availableProviders = getAvailableProviders();

        // If only one provider registers/claims availability, it becomes the de facto one.
        if (availableProviders.size() == 1) {
            return availableProviders.values().iterator().next();
        }

        // Reached when zero or at least two providers are available. If none is available, every
        // lookup below misses, and ImmutableMap.get returns null to the caller.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {

            // Pick the provider that matches the connected vehicle model.
            final NavigationProvider.NavigationProviderIdentifier toyotaModelNavigationProvider
                    = navigationProviderIdentifierForToyotaModel();

            if (availableProviders.containsKey(toyotaModelNavigationProvider)) {
                return availableProviders.get(toyotaModelNavigationProvider);
            }

            // Otherwise fall back to the app-based provider
            return availableProviders.get(NavigationProvider.NavigationProviderIdentifier.APP_BASED);
        }

        // Outside Toyota or Lexus builds, SDL_NAV wins whenever it is available, whatever the
        // vehicle model.
        if (availableProviders.containsKey(NavigationProvider.NavigationProviderIdentifier.SDL_NAV)) {
            return availableProviders.get(NavigationProvider.NavigationProviderIdentifier.SDL_NAV);
        }

        // Otherwise fall back to the app-based provider
        return availableProviders.get(NavigationProvider.NavigationProviderIdentifier.APP_BASED);

    }

    private void navigateWithPossibleProviders(@NonNull final LocationData locationData) {

        // Notifies the user before executing, so the alert accompanies the launch, and records the
        // metric only after executeNavigation returns.
        final NavigationProvider navigationProvider = getPossibleProviders();

        notifyUserIfNecessary(navigationProvider);
        navigationProvider.executeNavigation(locationData);

        // The metric is tagged with the chosen provider's name so launches can be split by
        // provider.
        final ImmutableMap<String, String> metricsDimensions = ImmutableMap.of(DcmMetricsHelper.Pivot.TBT_NAV_PROVIDER.getMetricName(), navigationProvider.getName());
        mDcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.TBT_NAV_LAUNCHED.getMetricName(),
                DcmMetricsHelper.Source.MOBILE_APP.getSourceName(), metricsDimensions);
    }

    private NavigationProvider.NavigationProviderIdentifier
    navigationProviderIdentifierForToyotaModel() {

        // Any missing piece (no registration data, no vehicle type, no model code, or a code not
        // in the list) leads to APP_BASED.
        final Optional<RegistrationData> registrationDataOptional =
                RegistrationDataCache.getInstance().getRegistrationData();

        if (registrationDataOptional.isPresent()) {

            final Optional<VehicleType> vehicleTypeOptional =
                    registrationDataOptional.get().getVehicleType();

            if (vehicleTypeOptional.isPresent()) {

                final Optional<String> modelNoCode =
                        extractModelCodeFromModel(vehicleTypeOptional.get().getModel());

                if (modelNoCode.isPresent() && TOYOTA_MODELS_WITH_NATIVE_NAVIGATION.contains(modelNoCode.get())) {


                    return NavigationProvider.NavigationProviderIdentifier.SDL_NAV;
                }
            }
        }

        return NavigationProvider.NavigationProviderIdentifier.APP_BASED;
    }

    private void notifyUserIfNecessary(@NonNull final NavigationProvider navigationProvider) {
        if (navigationProvider.isMobileInteractionRequired()) {
            mNavigationUserNotifier.notifyMobileInteractionRequired();
        }
    }

    @Override
    public void addNavigationProvider(@NonNull final NavigationProvider navigationProvider) {
        // Replaces any provider already stored under the same identifier.
        mNavigationProviders.put(navigationProvider.getNavigationProviderIdentifier(),
                navigationProvider);
    }

    @VisibleForTesting
    Optional<LocationData> getCachedLocationData() {
        return mCachedLocationData;
    }

    @Override
    public Optional<NavigationProvider> getNavigationProvider(final NavigationProvider.NavigationProviderIdentifier navigationProviderIdentifier) {
        // Absent when no provider has been registered for this identifier, whether or not it is
        // available.
        return Optional.fromNullable(mNavigationProviders.get(navigationProviderIdentifier));
    }

    @Override
    public void navigate(@NonNull final LocationData locationData) {

        // This branch is asynchronous: the method returns before the vehicle answers, and any
        // fallback runs later inside the callback.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {

            final ListenableFuture<SendLocationResponse> sendLocationResponseListenableFuture =
                    mSdlRequestClient.startNavigation(locationData);

            Futures.addCallback(sendLocationResponseListenableFuture, new FutureCallback<SendLocationResponse>() {

                @Override
                public void onFailure(final Throwable t) {
                    // String.valueOf turns a null message into the text "null" instead of passing
                    // null to the log.
                    Log.d(TAG, String.valueOf(t.getMessage()));
                    navigateWithPossibleProviders(locationData);
                }

                @Override
                public void onSuccess(@Nullable final SendLocationResponse result) {

                    // When the vehicle accepts the location nothing more happens here, so no
                    // provider runs and no launch metric is recorded.
                    if (!result.getResultCode().equals(Result.SUCCESS)) {
                        navigateWithPossibleProviders(locationData);
                    }
                }
            });

        } else {
            navigateWithPossibleProviders(locationData);
        }
    }

    @Override
    public void navigateWhenPossible(@NonNull LocationData locationData) {

        // Unlike navigate, this path never tries the vehicle first and never notifies the user.
        final NavigationProvider navigationProvider = getPossibleProviders();

        if (navigationProvider.canNavigateInCurrentApplicationState()) {

            navigationProvider.executeNavigation(locationData);

            final ImmutableMap<String, String> metricsDimensions = ImmutableMap.of(DcmMetricsHelper.Pivot.TBT_NAV_PROVIDER.getMetricName(), navigationProvider.getName());
            mDcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.TBT_NAV_LAUNCHED.getMetricName(),
                    DcmMetricsHelper.Source.MOBILE_APP.getSourceName(), metricsDimensions);

        } else {
            // Deferral overwrites any earlier cached destination, so only the latest request is
            // kept.
            mCachedLocationData = Optional.of(locationData);
        }
    }

    @Override
    public void onApplicationStateChanged(final ApplicationStateTracker.ApplicationState applicationState) {

        // Only a change to ACTIVE replays the cached destination; other states leave it cached.
        if (ApplicationStateTracker.ApplicationState.ACTIVE == applicationState && mCachedLocationData.isPresent()) {
            navigateWhenPossible(mCachedLocationData.get());
            // Cleared after the replay, so the same destination is not replayed on a later ACTIVE
            // change.
            mCachedLocationData = Optional.absent();
        }
    }

    @Override
    public void setNavigationProviders(Collection<NavigationProvider> navigationProviders) {

        // Clearing first drops providers missing from the new collection. If the collection holds
        // two providers with one identifier, the later one wins.
        mNavigationProviders.clear();
        for (final NavigationProvider navigationProvider : navigationProviders) {
            mNavigationProviders.put(navigationProvider.getNavigationProviderIdentifier(),
                    navigationProvider);
        }
    }
}
