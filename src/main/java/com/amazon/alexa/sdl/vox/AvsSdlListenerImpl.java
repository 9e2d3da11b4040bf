/*
 * Routes events from a SmartDeviceLink head-unit connection to the app's voice client and
 * controllers. Most listener callbacks forward straight to one collaborator, covering audio
 * streaming state, connect and disconnect, driver distraction, GPS, HMI capabilities, navigation,
 * playback and speech. The class is also a broadcast receiver for the local "authStatusChanged"
 * and "appPermissionsChanged" intents, which it registers in its constructor. Those intents start
 * or stop the voice client on sign-in and sign-out and pass permission results on. A speech
 * request goes ahead only when permissions are granted, a stored login flag is set and a network
 * is up, and each outcome is counted as a metric.
 */
package com.amazon.alexa.sdl.vox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.alexa.sdl.AvsSdlListener;
import com.amazon.alexa.sdl.ButtonPressedState;
import com.amazon.alexa.sdl.RegistrationData;
import com.amazon.alexa.sdl.SdlAppStatus;
import com.amazon.alexa.sdl.SdlAudioStreamingState;
import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.SdlPlaybackCommand;
import com.amazon.alexa.sdl.amazonalexaauto.AppPermissionsController;
import com.amazon.alexa.sdl.audio.AudioStateController;
import com.amazon.alexa.sdl.auth.AuthController;
import com.amazon.alexa.sdl.auth.LoginTokenRefresher;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.navigation.NavigationController;
import com.amazon.alexa.sdl.navigation.provider.NavigationProvider;
import com.amazon.alexa.sdl.navigation.provider.SdlNavigationProvider;
import com.amazon.alexa.sdl.utils.Utilities;
import com.amazon.alexa.sdl.vox.context.MobileDeviceGpsContextResolver;
import com.amazon.alexa.sdl.vox.wakeword.PryonWakeWordController;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.smartdevicelink.proxy.rpc.AudioPassThruCapabilities;
import com.smartdevicelink.proxy.rpc.HMICapabilities;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.enums.DriverDistractionState;

import java.util.List;
import java.util.Map;

public class AvsSdlListenerImpl extends BroadcastReceiver implements AvsSdlListener {

    private static final String TAG = AvsSdlListenerImpl.class.getSimpleName();

    private final Context mContext;
    private final VoxAvsClient mVoxAlexaClient;
    private final SdlGpsDataCache mSdlGpsDataCache;
    private final NavigationController mNavigationController;
    private final AuthController mAuthController;
    private final ConnectionController mConnectionController;
    private final AudioStateController mAudioStateController;
    private final LockScreenStatusController mLockScreenStatusController;
    private final AppPermissionsController mAppPermissionsController;
    private final LocalBroadcaster mLocalBroadcaster;
    private final DcmMetricsHelper mDcmMetricsHelper;
    private final MediaPlayer mNetworkConnectivityErrorMediaPlayer;
    private final PryonWakeWordController mWakeWordController;
    private final ButtonPressedState mButtonPressedState;
    private final LoginTokenRefresher mLoginTokenRefresher;
    private final PreferenceHelper mPreferenceHelper;

    /**
     * Production constructor: builds its own LocalBroadcaster, DcmMetricsHelper and
     * PreferenceHelper from the context and delegates to the full constructor, so the receiver
     * registration below happens on this path too.
     */
    public AvsSdlListenerImpl(final Context context,
                              final VoxAvsClient voxAlexaClient,
                              final SdlGpsDataCache sdlGpsDataCache,
                              final NavigationController navigationController,
                              final AuthController authController,
                              final ConnectionController connectionController,
                              final AudioStateController audioStateController,
                              final LockScreenStatusController lockScreenStatusController,
                              final AppPermissionsController appPermissionsController,
                              final MediaPlayer networkConnectivityErrorMediaPlayer,
                              final PryonWakeWordController wakeWordController,
                              final ButtonPressedState buttonPressedState,
                              final LoginTokenRefresher loginTokenRefresher) {
        this(context,
                voxAlexaClient,
                sdlGpsDataCache,
                navigationController,
                authController,
                connectionController,
                audioStateController,
                lockScreenStatusController,
                appPermissionsController,
                new LocalBroadcaster(context),
                new DcmMetricsHelper(context),
                networkConnectivityErrorMediaPlayer,
                wakeWordController,
                buttonPressedState,
                loginTokenRefresher,
                new PreferenceHelper());
    }

    /**
     * Full constructor taking every collaborator, so tests can supply the broadcaster, metrics
     * helper and preference helper. Each argument wrapped in Preconditions.checkNotNull makes
     * construction throw NullPointerException if it is null.
     */
    @VisibleForTesting
    AvsSdlListenerImpl(final Context context,
                              final VoxAvsClient voxAlexaClient,
                              final SdlGpsDataCache sdlGpsDataCache,
                              final NavigationController navigationController,
                              final AuthController authController,
                              final ConnectionController connectionController,
                              final AudioStateController audioStateController,
                              final LockScreenStatusController lockScreenStatusController,
                              final AppPermissionsController appPermissionsController,
                              final LocalBroadcaster localBroadcaster,
                              final DcmMetricsHelper dcmMetricsHelper,
                              final MediaPlayer networkConnectivityErrorMediaPlayer,
                              final PryonWakeWordController wakeWordController,
                              final ButtonPressedState buttonPressedState,
                              final LoginTokenRefresher loginTokenRefresher,
                              final PreferenceHelper preferenceHelper) {
        mContext = Preconditions.checkNotNull(context);
        mVoxAlexaClient = Preconditions.checkNotNull(voxAlexaClient);
        mSdlGpsDataCache = Preconditions.checkNotNull(sdlGpsDataCache);
        mNavigationController = Preconditions.checkNotNull(navigationController);
        mAuthController = Preconditions.checkNotNull(authController);
        mConnectionController = Preconditions.checkNotNull(connectionController);
        mAudioStateController = Preconditions.checkNotNull(audioStateController);
        mLockScreenStatusController = lockScreenStatusController;
        mAppPermissionsController = Preconditions.checkNotNull(appPermissionsController);
        mLocalBroadcaster = Preconditions.checkNotNull(localBroadcaster);
        mDcmMetricsHelper = Preconditions.checkNotNull(dcmMetricsHelper);
        mNetworkConnectivityErrorMediaPlayer = Preconditions.checkNotNull(networkConnectivityErrorMediaPlayer);
        mWakeWordController = wakeWordController;
        mButtonPressedState = Preconditions.checkNotNull(buttonPressedState);
        mLoginTokenRefresher = Preconditions.checkNotNull(loginTokenRefresher);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);

        // Both actions are delivered to onReceive, which tells them apart by which boolean extra
        // the intent carries rather than by its action string.
        mLocalBroadcaster.registerReceiver(this,
                new IntentFilter("authStatusChanged"));
        mLocalBroadcaster.registerReceiver(this,
                new IntentFilter("appPermissionsChanged"));
    }

    /**
     * Returns true when the active network is connected or still connecting. A null NetworkInfo,
     * meaning no active network, counts as offline. Only onSpeechRequested calls this.
     */
    private boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return ((activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Broadcasts locally whether the head unit supports audio pass-through. The extra is true when
     * the capability list has any entry: a list of 2 gives true and an empty list gives false. A
     * null list throws NullPointerException at isEmpty.
     */
    private void localBroadcastAudioPassThruCapabilities(List<AudioPassThruCapabilities>
                                                                 audioPassThruCapabilitiesList) {
        final Intent audioPassThruCapabilitiesIntent =
                new Intent(Constants.AUDIO_PASS_THRU_CAPABILITIES);
        audioPassThruCapabilitiesIntent.putExtra(
                Constants.IS_AUDIO_PASS_THRU_SUPPORTED, !audioPassThruCapabilitiesList.isEmpty());

        mLocalBroadcaster.broadcast(audioPassThruCapabilitiesIntent);
    }

    /**
     * App status changes are ignored and no state is updated.
     */
    @Override
    public void onAppStatusChange(final SdlAppStatus appStatus) {
    }

    /**
     * Mirrors the head unit's audio state into the audio-state controller and the voice client's
     * external channel. AUDIBLE releases the external channel, while ATTENUATED and NOT_AUDIBLE
     * both activate it. Any other value only reassigns the local message and changes nothing else.
     * A null state throws NullPointerException at the switch.
     */
    @Override
    public void onAudioStreamingState(final SdlAudioStreamingState audioStreamingState) {

        String message = "****** AudioStreamingState is " + audioStreamingState;

        switch (audioStreamingState) {
            case AUDIBLE:
                mAudioStateController.updateAudioState(AudioStateController.AudioState.AUDIBLE);
                mVoxAlexaClient.releaseExternalChannel();
                break;
            case ATTENUATED:
                mAudioStateController.updateAudioState(AudioStateController.AudioState.ATTENUATED);
                mVoxAlexaClient.activateExternalChannel();
                break;
            case NOT_AUDIBLE:
                mAudioStateController.updateAudioState(AudioStateController.AudioState.NOT_AUDIBLE);
                mVoxAlexaClient.activateExternalChannel();
                break;
            default:
                message = "Unknown SdlAudioStreamingState: " + audioStreamingState;
                break;
        }
    }

    /**
     * Starts the voice client and the login-token refresher when a head unit connects;
     * onDeviceDisconnect stops both.
     */
    @Override
    public void onDeviceConnected() {
        mVoxAlexaClient.start();
        mLoginTokenRefresher.start();
    }

    /**
     * Tears down in order. It first stops mobile location updates if a resolver exists, then stops
     * the voice client, the token refresher and wake-word listening. It then turns the lock screen
     * off and notifies the connection controller last.
     */
    @Override
    public void onDeviceDisconnect() {

        // getInstance returns an Optional, so when no resolver instance exists there are no
        // location updates to remove.
        final Optional<MobileDeviceGpsContextResolver> mobileDeviceGpsContextResolverOptional =
                MobileDeviceGpsContextResolver.getInstance();

        if (mobileDeviceGpsContextResolverOptional.isPresent()) {
            mobileDeviceGpsContextResolverOptional.get().removeRequestLocationUpdatesIfRunning();
        }

        mVoxAlexaClient.stop();

        mLoginTokenRefresher.stop();
        mWakeWordController.stopListening();
        mLockScreenStatusController.updateLockScreenStatus(LockScreenStatusController.LockScreenStatus.OFF);
        mConnectionController.onDeviceDisconnected();
    }

    @Override
    public void onDriverDistraction(final OnDriverDistraction onDriverDistraction) {
        // Only DD_ON requires the lock screen; every other distraction state turns it off.
        if(onDriverDistraction.getState() == DriverDistractionState.DD_ON) {
            mLockScreenStatusController.updateLockScreenStatus(LockScreenStatusController.LockScreenStatus.REQUIRED);
        } else {
            mLockScreenStatusController.updateLockScreenStatus(LockScreenStatusController.LockScreenStatus.OFF);
        }
    }

    @Override
    public void onGpsDataChange(final SdlGpsData sdlGpsData) {
        // Stores the latest vehicle GPS reading in the shared cache for other components to read.
        mSdlGpsDataCache.updateGpsData(sdlGpsData);
    }

    @Override
    public void onHmiCapabilitiesDataAvailable(HMICapabilities hmiCapabilities) {
        // If no provider is registered under SDL_NAV, neither branch runs and nothing changes. The
        // casts require the provider stored under that identifier to be an SdlNavigationProvider,
        // or a ClassCastException is thrown.
        Optional<NavigationProvider> navigationProviderOptional =
                mNavigationController.getNavigationProvider(
                        NavigationProvider.NavigationProviderIdentifier.SDL_NAV);

        // Make the SDL navigation provider match the head unit's navigation support
        if (navigationProviderOptional.isPresent() && hmiCapabilities.isNavigationAvailable()) {
            ((SdlNavigationProvider)navigationProviderOptional.get()).makeAvailable();
        } else if (navigationProviderOptional.isPresent() && !hmiCapabilities.isNavigationAvailable()) {
            ((SdlNavigationProvider)navigationProviderOptional.get()).makeUnavailable();
        }
    }

    @Override
    public void onNavigationRequest(final LocationData locationData) {
        // Hands a destination received from the head unit to the navigation controller.
        mNavigationController.navigate(locationData);
    }

    @Override
    public void onPlaybackCommand(SdlPlaybackCommand sdlPlaybackCommand) {
        // Passes the head unit's playback command unchanged to the voice client.
        mVoxAlexaClient.issuePlaybackCommand(sdlPlaybackCommand);
    }

    /**
     * Handles the two local intents registered in the constructor. On sign-in it marks the user
     * signed in, publishes capabilities and then starts the client. On sign-out it removes the
     * stored capability hashes and stops the client before marking the user signed out. An intent
     * carrying both extras is handled only as a login change, and one carrying neither is ignored.
     */
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        if(intent.hasExtra("isUserLoggedIn")) {
            final boolean isUserLoggedIn = intent.getBooleanExtra("isUserLoggedIn",
                    false);
            if (isUserLoggedIn) {
                mAuthController.userSignedIn();
                mVoxAlexaClient.publishCapabilities();
                mVoxAlexaClient.start();
            } else {
                mVoxAlexaClient.removeStoredCapabilitiesHashes();
                mVoxAlexaClient.stop();
                mAuthController.userSignedOut();
            }
        } else if(intent.hasExtra("areRequiredPermissionsGranted")) {
            final boolean isPermissionGranted = intent.getBooleanExtra(
                    "areRequiredPermissionsGranted", false);
            if(isPermissionGranted) {
                mAppPermissionsController.appPermissionsGranted();
            } else {
                mAppPermissionsController.appPermissionsDenied();
            }
        }
    }

    @Override
    public void onRegistrationDataAvailable(RegistrationData registrationData) {
        // Registration means the link to the head unit is up, so the connection controller is told
        // first, then pass-through support from the registration's capability list is broadcast.
        mConnectionController.onDeviceConnected();
        localBroadcastAudioPassThruCapabilities(registrationData.getAudioPassThruCapabilities());
    }

    @Override
    public void onSpeechRecognitionCancelled() {
        // Forwards a head-unit cancel of speech recognition to the voice client.
        mVoxAlexaClient.cancelSpeechRecognition();
    }

    @Override
    public void onSpeechRequested(final Map<String, String> metadata) {

        // Alexa can't start without the required permissions and a logged-in user
        if (!(Utilities.hasRequiredAppPermissions(mContext) &&
                mPreferenceHelper.getDefaultSharedPreferences(mContext)
                        .getBoolean("loginStatus", false))) {
            // Returning here plays no sound, records no metric and leaves the button-pressed state
            // untouched.
            return;
        }

        // When online, a launch metric tagged with the request metadata is counted before speech
        // is requested. When offline, an error sound plays and an ignored-launch metric is counted
        // without the metadata.
        if (isNetworkConnected()) {
            mDcmMetricsHelper.incrementPMETCounterByOne(
                    DcmMetricsHelper.CounterName.ALEXA_LAUNCHED.getMetricName(),
                    DcmMetricsHelper.Source.SDL_APP.getSourceName(),
                    metadata);
            mVoxAlexaClient.requestSpeech();
        } else {
            // The isPlaying check keeps repeated presses from restarting the error sound while it
            // is still playing.
            if(!mNetworkConnectivityErrorMediaPlayer.isPlaying()) {
                mNetworkConnectivityErrorMediaPlayer.start();
            }
            // Clears the pressed state because requestSpeech is not called on this path.
            mButtonPressedState.setButtonNotPressed();
            mDcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName
                            .ALEXA_LAUNCH_IGNORED_NO_CONNECTION.getMetricName(),
                    DcmMetricsHelper.Source.SDL_APP.getSourceName());
        }
    }

    @Override
    public void onSpeechSynthesisCancelled() {
        // Forwards a head-unit cancel of speech output to the voice client.
        mVoxAlexaClient.cancelSpeechSynthesis();
    }

    @Override
    public void onUserExited() {
        // Exiting only stops the voice client. Unlike onDeviceDisconnect, it leaves the token
        // refresher, wake-word listening and lock screen as they are.
        mVoxAlexaClient.stop();
    }
}
