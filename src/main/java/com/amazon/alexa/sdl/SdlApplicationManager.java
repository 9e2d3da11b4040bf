/*
 * Connects SmartDeviceLink head-unit notifications to the app's voice, media, navigation and
 * permission components, and pushes scenes, alerts, images and navigation requests back to the
 * head unit. Each notification callback converts SDL data into calls on the AvsSdlListener, the
 * lifecycle, permission and microphone controllers, and the scene controller. Connection state
 * lives in a few flags: first-run, client-started, the current HMI level and whether listening is
 * active. resetState clears them on disconnect or stop. Many callbacks call mAvsSdlListener.get()
 * without a presence check, so setAvsSdlListener must run before SDL notifications arrive. Several
 * paths apply only on builds that BuildVariables flags as vehicle-specific variants.
 */
package com.amazon.alexa.sdl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.amazon.alexa.sdl.amazonalexaauto.MicrophoneStatusTracker;
import com.amazon.alexa.sdl.amazonalexaauto.utils.CompanionAppUtils;
import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AlexaAttentionStateListener;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.auth.AuthController;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.Observable.OnObserved;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlGpsData;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.amazon.alexa.sdl.media.state.MediaState;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.navigation.PoiCache;
import com.amazon.alexa.sdl.navigation.PoiChoiceList;
import com.amazon.alexa.sdl.navigation.PoiItem;
import com.amazon.alexa.sdl.permissions.LocationPermissionObserverFactory;
import com.amazon.alexa.sdl.permissions.SdlPermissionController;
import com.amazon.alexa.sdl.permissions.SdlPermissionObserver;
import com.amazon.alexa.sdl.scene.SdlSceneController;
import com.amazon.alexa.sdl.utils.Utilities;
import com.amazon.alexa.sdl.vox.comms.PhoneStateAwareHmiStateManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.proxy.rpc.AudioPassThruCapabilities;
import com.smartdevicelink.proxy.rpc.GPSData;
import com.smartdevicelink.proxy.rpc.HMICapabilities;
import com.smartdevicelink.proxy.rpc.OnAudioPassThru;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.OnPermissionsChange;
import com.smartdevicelink.proxy.rpc.ParameterPermissions;
import com.smartdevicelink.proxy.rpc.PermissionItem;
import com.smartdevicelink.proxy.rpc.SdlMsgVersion;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.VehicleType;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SdlApplicationManager handles the notifications from the SDL proxy and drives the app on the head unit.
 */
public class SdlApplicationManager implements SdlNotificationListener, ApplicationStateTracker.ApplicationStateChangeListener{
    /**
     * Used only as the initial capacity of the StringBuilder in createVehicleDataPivots; the
     * builder grows as text is appended.
     */
    private static final int ZERO = 0;
    /**
     * Display time for the not-foregrounded alert and the wake-word confirmation alerts.
     */
    private static final int ALERT_DURATION_TEN_THOUSAND_IN_MS = 10000;
    /**
     * Duration the three-argument showAlert overload passes when the caller gives no duration.
     */
    @VisibleForTesting
    static final int DEFAULT_ALERT_DURATION_IN_MS = 5000;
    private static final String TAG = SdlApplicationManager.class.getSimpleName();

    /**
     * Value stored under the invocation-source pivot when speech is requested from the head-unit
     * voice command rather than a soft button.
     */
    private static final String HMI_NUANCE_COMMAND = "hmiNuanceCommand";

    /**
     * Placeholder written into the vehicle-data pivot for any field that is missing from the
     * registration data.
     */
    private static final String UNDEFINED = "UNDEFINED";
    /**
     * Location name used by startNavigation when neither an address nor a name is supplied.
     */
    private static final String DESTINATION = "Destination";
    private static final String HMI = "HMI:";
    /**
     * HMI version string that createVehicleDataPivots treats the same as an absent version.
     */
    private static final String FAKE_SYS_SOFT_VERSION = "2.2.sysSoftVersionNull";
    private static final String SYNC = "_SYNC:";
    private static final String MAKE = "_MAKE:";
    private static final String DOT = ".";

    /**
     * All of these collaborators are required; both constructors reject null through
     * Preconditions.checkNotNull.
     */
    private final SdlAppAssets mAppAssets;
    private final SdlPermissionController mPermissionController;
    private final CommandActionRegistry mCommandActionRegistry;
    private final SdlMediaController mMediaController;
    private final SdlLifecycleController mLifecycleController;
    private final SdlUxController mUxController;
    private final MicrophoneControllerFactory mMicrophoneControllerFactory;
    private final MicrophoneStatusTracker mMicrophoneStatusTracker;
    private final RegistrationDataCache mRegistrationDataCache;
    private final LocationPermissionObserverFactory mLocationPermissionObserverFactory;
    private final SdlRequestClient mSdlRequestClient;
    private final SdlInteractionManager mInteractionManager;
    private final Context mContext;
    private final ButtonPressedState mButtonPressedState;
    private final OnObserved<Boolean> mOnSigninLogic;
    private final AuthController mAuthController;
    private final LocalBroadcaster mLocalBroadcaster;
    private final OnObserved<SdlLifecycleController.FocusState> mOnFocusStateChangeLogic;
    private final OnObserved<Boolean> mOnMicrophoneReadyLogic;
    private final DcmMetricsHelper mDcmMetricsHelper;
    /**
     * Plays the failure sound in alexaFinishedProcessingWithError; a sound that is already playing
     * is not restarted.
     */
    private final MediaPlayer mAlexaRequestFailedMediaPlayer;
    private final PreferenceHelper mPreferenceHelper;
    private final TelephonyManager mTelephoneyManager;
    private final PhoneStateAwareHmiStateManager mPhoneStateAwareHmiStateManager;

    /**
     * Guards onAppRegistered so it runs once per connection even if several first-run HMI statuses
     * arrive; resetState sets it back to false.
     */
    private volatile boolean mHasPerformedFirstRun = false;
    /**
     * Set once onDeviceConnected has been sent for a non-NONE HMI level, and cleared on HMI_NONE
     * or reset so the next activation sends it again.
     */
    private volatile boolean mHasAlexaClientStarted = false;
    /**
     * Last HMI level seen. It is null after the public constructor until the first HMI status
     * arrives. setHMIScene and the HMI_FULL branch read it before it is updated, so they compare
     * against the previous level.
     */
    private HMILevel mCurrentHmiLevel;

    /**
     * True only between alexaStartedListening and the next listening, processing or speaking
     * event. It decides whether a PTT press cancels listening or starts a new request.
     */
    private volatile boolean mIsAlexaListening = false;

    /**
     * Absent until setAvsSdlListener is called. Callbacks that call get() without checking throw
     * IllegalStateException from Guava while it is absent.
     */
    private Optional<AvsSdlListener> mAvsSdlListener = Optional.absent();
    /**
     * Metrics dimensions derived from registration data. The map is empty until onAppRegistered
     * rebuilds it and is attached to connection and lifecycle counters.
     */
    private Map<String, String> mVehicleDataPivot = Collections.emptyMap();
    private final AlexaAttentionStateListener mAttentionStateListener;

    private final SdlImageFactory mSdlImageFactory;

    private final NotificationManagerCompat mNotificationManagerCompat;

    /**
     * Constructor that takes the observer logic and the starting HMI level from the caller. Unlike
     * the public constructor, it does not subscribe to sign-in changes.
     */
    @VisibleForTesting
    SdlApplicationManager(SdlAppAssets appAssets,
                          SdlPermissionController permissionController,
                          CommandActionRegistry commandActionRegistry,
                          SdlMediaController mediaController,
                          SdlLifecycleController lifecycleController,
                          SdlUxController uxController,
                          MicrophoneControllerFactory microphoneControllerFactory,
                          MicrophoneStatusTracker microphoneStatusTracker,
                          RegistrationDataCache registrationDataCache,
                          LocationPermissionObserverFactory locationPermissionObserverFactory,
                          SdlRequestClient sdlRequestClient,
                          SdlInteractionManager interactionManager,
                          Context context,
                          OnObserved<SdlLifecycleController.FocusState> onFocusStateChangeLogic,
                          DcmMetricsHelper dcmMetricsHelper,
                          ButtonPressedState buttonPressedState,
                          MediaPlayer alexaRequestFailedMediaPlayer,
                          OnObserved<Boolean> onSigninLogic,
                          OnObserved<Boolean> onMicrophoneReadyLogic,
                          AuthController authController,
                          LocalBroadcaster localBroadcaster,
                          PreferenceHelper preferenceHelper,
                          AlexaAttentionStateListener attentionStateListener,
                          HMILevel currentHmiLevel,
                          SdlImageFactory sdlImageFactory,
                          TelephonyManager telephonyManager,
                          PhoneStateAwareHmiStateManager phoneStateAwareHmiStateManager)
    {
        mAppAssets = Preconditions.checkNotNull(appAssets);
        mPermissionController = Preconditions.checkNotNull(permissionController);
        mCommandActionRegistry = Preconditions.checkNotNull(commandActionRegistry);
        mMediaController = Preconditions.checkNotNull(mediaController);
        mLifecycleController = Preconditions.checkNotNull(lifecycleController);
        mUxController = Preconditions.checkNotNull(uxController);
        mMicrophoneControllerFactory = Preconditions.checkNotNull(microphoneControllerFactory);
        mMicrophoneStatusTracker = Preconditions.checkNotNull(microphoneStatusTracker);
        mRegistrationDataCache = Preconditions.checkNotNull(registrationDataCache);
        mLocationPermissionObserverFactory = Preconditions.checkNotNull(locationPermissionObserverFactory);
        mSdlRequestClient = Preconditions.checkNotNull(sdlRequestClient);
        mInteractionManager = Preconditions.checkNotNull(interactionManager);
        mContext = Preconditions.checkNotNull(context);
        mButtonPressedState = Preconditions.checkNotNull(buttonPressedState);
        mOnSigninLogic = Preconditions.checkNotNull(onSigninLogic);
        mOnMicrophoneReadyLogic = Preconditions.checkNotNull(onMicrophoneReadyLogic);
        mAuthController = Preconditions.checkNotNull(authController);
        mLocalBroadcaster = Preconditions.checkNotNull(localBroadcaster);
        mOnFocusStateChangeLogic = Preconditions.checkNotNull(onFocusStateChangeLogic);
        mDcmMetricsHelper = Preconditions.checkNotNull(dcmMetricsHelper);
        mAlexaRequestFailedMediaPlayer = Preconditions.checkNotNull(alexaRequestFailedMediaPlayer);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        mAttentionStateListener = Preconditions.checkNotNull(attentionStateListener);
        // The initial HMI level must be non-null here, while the public constructor leaves the
        // field null.
        mCurrentHmiLevel = Preconditions.checkNotNull(currentHmiLevel);
        mSdlImageFactory = Preconditions.checkNotNull(sdlImageFactory);
        mTelephoneyManager = Preconditions.checkNotNull(telephonyManager);
        mPhoneStateAwareHmiStateManager = Preconditions.checkNotNull(phoneStateAwareHmiStateManager);

        // Wrapper used by resetState to cancel all of the app's notifications on newer platform
        // versions.
        mNotificationManagerCompat = NotificationManagerCompat.from(mContext);
    }

    /**
     * Production constructor. It builds its own focus, sign-in and microphone observers, leaves
     * the HMI level unset and subscribes to sign-in state.
     */
    public SdlApplicationManager(SdlAppAssets appAssets,
                          SdlPermissionController permissionController,
                          CommandActionRegistry commandActionRegistry,
                          SdlMediaController mediaController,
                          SdlLifecycleController lifecycleController,
                          SdlUxController uxController,
                          MicrophoneControllerFactory microphoneControllerFactory,
                          MicrophoneStatusTracker microphoneStatusTracker,
                          RegistrationDataCache registrationDataCache,
                          LocationPermissionObserverFactory locationPermissionObserverFactory,
                          SdlRequestClient sdlRequestClient,
                          SdlInteractionManager interactionManager,
                          Context context,
                          ButtonPressedState buttonPressedState,
                          DcmMetricsHelper dcmMetricsHelper,
                          MediaPlayer alexaRequestFailedMediaPlayer,
                          AuthController authController,
                          LocalBroadcaster localBroadcaster,
                          PreferenceHelper preferenceHelper,
                          AlexaAttentionStateListener attentionStateListener,
                          SdlImageFactory sdlImageFactory,
                          TelephonyManager telephonyManager,
                          PhoneStateAwareHmiStateManager phoneStateAwareHmiStateManager
    ) {

        mAppAssets = Preconditions.checkNotNull(appAssets);
        mPermissionController = Preconditions.checkNotNull(permissionController);
        mCommandActionRegistry = Preconditions.checkNotNull(commandActionRegistry);
        mMediaController = Preconditions.checkNotNull(mediaController);
        mLifecycleController = Preconditions.checkNotNull(lifecycleController);
        mUxController = Preconditions.checkNotNull(uxController);
        mMicrophoneControllerFactory = Preconditions.checkNotNull(microphoneControllerFactory);
        mMicrophoneStatusTracker = Preconditions.checkNotNull(microphoneStatusTracker);
        mRegistrationDataCache = Preconditions.checkNotNull(registrationDataCache);
        mLocationPermissionObserverFactory = Preconditions.checkNotNull(locationPermissionObserverFactory);
        mSdlRequestClient = Preconditions.checkNotNull(sdlRequestClient);
        mInteractionManager = Preconditions.checkNotNull(interactionManager);
        mContext = Preconditions.checkNotNull(context);
        mButtonPressedState = Preconditions.checkNotNull(buttonPressedState);
        // Created before subscribeLogin runs at the end of this constructor, which hands this
        // observer to the auth controller.
        mOnSigninLogic = createOnSignInStateChangeLogic();
        mAuthController = Preconditions.checkNotNull(authController);
        mLocalBroadcaster = Preconditions.checkNotNull(localBroadcaster);
        mOnFocusStateChangeLogic = createOnFocusChangeLogic();
        mOnMicrophoneReadyLogic = createOnMicrophoneReadyChangeLogic();
        mDcmMetricsHelper = Preconditions.checkNotNull(dcmMetricsHelper);
        mAlexaRequestFailedMediaPlayer = Preconditions.checkNotNull(alexaRequestFailedMediaPlayer);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        mAttentionStateListener = Preconditions.checkNotNull(attentionStateListener);
        mSdlImageFactory = Preconditions.checkNotNull(sdlImageFactory);
        mTelephoneyManager = Preconditions.checkNotNull(telephonyManager);
        mPhoneStateAwareHmiStateManager = Preconditions.checkNotNull(phoneStateAwareHmiStateManager);

        mNotificationManagerCompat = NotificationManagerCompat.from(mContext);

        // Must come after mAuthController and mOnSigninLogic are assigned, since subscribeLogin
        // dereferences both.
        subscribeLogin();
    }

    /**
     * Sends a local broadcast with the action END_FOREGROUND_SERVICE. resetState uses it so a
     * receiver can end the foreground service when the head unit goes away.
     */
    private void broadcastEndForegroundService() {
        Intent intent = new Intent("END_FOREGROUND_SERVICE");
        mLocalBroadcaster.broadcast(intent);
    }

    /**
     * Builds the observer that setAvsSdlListener subscribes to the lifecycle focus-state
     * observable. It translates focus changes into SdlAppStatus values for the listener and counts
     * launches and exits in metrics.
     */
    private OnObserved<SdlLifecycleController.FocusState> createOnFocusChangeLogic() {
        return new OnObserved<SdlLifecycleController.FocusState>() {
            @Override
            public void notifyOf(SdlLifecycleController.FocusState focusState) {
                String prettyPresentation = "onFocusChangeLogic: notifyOf: " + focusState;
                // Focus changes that arrive before a listener is set are dropped; no status or
                // metric is recorded for them.
                if (SdlApplicationManager.this.mAvsSdlListener.isPresent()) {
                    AvsSdlListener listener = SdlApplicationManager.this.mAvsSdlListener.get();
                    switch (focusState) {
                        // Both "never launched" and "user exited" report NOT_RUNNING and increment
                        // the EXITED counter with the vehicle pivot.
                        case NOT_LAUNCHED:
                        case USER_EXITED:
                            listener.onAppStatusChange(SdlAppStatus.NOT_RUNNING);
                            mDcmMetricsHelper.incrementPMETCounterByOne(
                                    DcmMetricsHelper.CounterName.EXITED.getMetricName(),
                                    DcmMetricsHelper.Source.SDL_APP.getSourceName(),
                                    mVehicleDataPivot
                            );
                            break;
                        // Entering the foreground counts as a launch for metrics; moving to the
                        // background changes only the status and records no counter.
                        case IN_FOREGROUND:
                            listener.onAppStatusChange(SdlAppStatus.FOREGROUND);
                            mDcmMetricsHelper.incrementPMETCounterByOne(
                                    DcmMetricsHelper.CounterName.LAUNCHED.getMetricName(),
                                    DcmMetricsHelper.Source.SDL_APP.getSourceName(),
                                    mVehicleDataPivot
                            );
                            break;
                        case IN_BACKGROUND:
                            listener.onAppStatusChange(SdlAppStatus.BACKGROUND);
                            break;
                        default:
                            String unknownMessage = "Unknown FocusState: " + focusState;
                            break;
                    }
                }
            }
        };
    }

    /**
     * Returns an observer whose notifyOf does nothing when microphone readiness changes.
     */
    private OnObserved<Boolean> createOnMicrophoneReadyChangeLogic() {
        return microphoneReady -> {};
    }

    /**
     * Builds the sign-in observer. When the user is reported as signed out, it tells the listener
     * to pause playback.
     */
    private OnObserved<Boolean> createOnSignInStateChangeLogic() {
        return new OnObserved<Boolean>() {
            @Override
            public void notifyOf(Boolean isSignedIn) {
                String prettyPresentation = "onSignInStateChangeLogic notifyOf " + isSignedIn;
                // Boolean.FALSE.equals treats a null value as "not signed out", so null causes no
                // pause. The get() call requires a listener to be set.
                if (Boolean.FALSE.equals(isSignedIn)) {
                    SdlApplicationManager.this.mAvsSdlListener.get().onPlaybackCommand(SdlPlaybackCommand.PAUSE);
                }
            }
        };
    }

    /**
     * Invoked when the PTT button is pressed.
     * @param eventSource The source of the PTT button press.
     */
    private void handlePttButton(SdlNotificationId eventSource) {
        AvsSdlListener avsSdlListener = mAvsSdlListener.get();

        // On vehicle-specific variant builds, a press without microphone focus only shows the
        // not-foregrounded alert. No speech request is made and listening state is left alone.
        if (!mMicrophoneStatusTracker.hasMicrophoneFocus() && BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            showAppNotForegroundedAlert();
            return;
        }

        // bail early if the mic isn't in use and isn't available; applies only to Toyota and Lexus
        if (!mMicrophoneStatusTracker.isMicInUse() && !mMicrophoneStatusTracker.isMicAvailable() && BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return;
        }

        // A second press while listening is active ends recognition and moves the UI to
        // processing. Example: press once to start listening, press again to stop early. On other
        // builds every press starts a new request.
        if (mIsAlexaListening && BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            avsSdlListener.onSpeechRecognitionCancelled();
            alexaStartedProcessing();
        } else {
            // Any assistant speech in progress is cut off before the new request so the two do not
            // overlap.
            avsSdlListener.onSpeechSynthesisCancelled();
            // Copies the shared pivot before adding the invocation source, so mVehicleDataPivot
            // (empty or an ImmutableMap) is never modified. Example: the result is the
            // vehicle-data entry plus the source mapped to the pressed button's id string.
            Map<String, String> pivotForInvocationSource = new HashMap<>(mVehicleDataPivot);
            pivotForInvocationSource.put(
                    DcmMetricsHelper.Pivot.ALEXA_INVOCATION_SOURCE.getMetricName(),
                    eventSource.getString());
            avsSdlListener.onSpeechRequested(pivotForInvocationSource);
        }
    }

    /**
     * Decides whether the connected vehicle may use this build. Missing vehicle data counts as
     * compatible, so onAppRegistered only stops when a non-empty make clearly mismatches.
     */
    private boolean isVehicleMakeCompatibleWithApp(VehicleType vehicleType) {
        // A null type (no vehicle info from the head unit) is accepted rather than rejected.
        if (vehicleType == null) {
            return true;
        }

        String vehicleMake = vehicleType.getMake();
        // An empty make is also accepted, for the same reason as a null type.
        if (vehicleMake == null || "".equals(vehicleMake)) {
            return true;
        }

        // Each vehicle-specific variant accepts only its own make, compared case-insensitively.
        // For example, a lowercase spelling of the expected make passes and any other make returns
        // false.
        BuildVariables buildVariables = BuildVariables.getInstance();
        if (buildVariables.isToyotaVariant()) {
            return "Toyota".equalsIgnoreCase(vehicleMake);
        }

        if (buildVariables.isLexusVariant()) {
            return "Lexus".equalsIgnoreCase(vehicleMake);
        }

        // Builds that are not vehicle-specific variants run on any make.
        return true;
    }

    /**
     * Creates a location permission observer for this head unit and registers it with the
     * permission controller. onAppRegistered calls it after registration data is built, so the HMI
     * version is known.
     */
    private void registerLocationPermissionObserver(RegistrationData registrationData) {
        Optional<String> hmiString = registrationData.getHMIVersionString();
        // With no HMI version the factory receives an empty string instead of an absent value.
        String hmiVersionString = hmiString.isPresent() ? hmiString.get() : "";

        SdlPermissionObserver locationPermissionObserver =
                mLocationPermissionObserverFactory.createLocationPermissionObserver(
                        hmiVersionString,
                        mSdlRequestClient
                );
        mPermissionController.addPermissionObserver(locationPermissionObserver);
    }

    /**
     * Returns the manager to its unconnected state. Both onDisconnect and stop call it, so the
     * next connection runs first-run registration and sends device-connected again.
     */
    private void resetState() {
        mHasPerformedFirstRun = false;
        mHasAlexaClientStarted = false;

        // LISTEN_NONE removes the call-state listener that onAppRegistered installed with
        // LISTEN_CALL_STATE.
        mTelephoneyManager.listen(mPhoneStateAwareHmiStateManager, PhoneStateListener.LISTEN_NONE);

        mLifecycleController.appUnregistered();
        mPermissionController.onAppUnregistered();
        mMicrophoneControllerFactory.getMicrophoneController().stopRecording();

        // Ends the foreground service after the controllers are torn down and recording has
        // stopped.
        broadcastEndForegroundService();

        // On API level Q and above, all notifications posted by the app are also cancelled, which
        // includes the foreground-service notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mNotificationManagerCompat.cancelAll();
        }

        // The listener is told about the disconnect last, after local state is cleared. When no
        // listener is set, nothing is reported.
        if (mAvsSdlListener.isPresent()) {
            mAvsSdlListener.get().onDeviceDisconnect();
        }
    }

    /**
     * Configures the IHU UI scene for the given HMI level.
     * @param hmiLevel The SDL HMI level corresponding with the scene to load.
     */
    private void setHMIScene(HMILevel hmiLevel) {
        // Scene switching applies only to vehicle-specific variant builds; on other builds HMI
        // levels do not change the scene.
        if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return;
        }

        // Repeated statuses at the same level do not reload the scene. This depends on
        // onOnHMIStatus calling this method before it updates mCurrentHmiLevel.
        if (hmiLevel == mCurrentHmiLevel) {
            return;
        }

        // The UX controller is given the new level before the scene loads, so the scene controller
        // can read it.
        mUxController.setHmiLevel(hmiLevel);

        if (!mUxController.getSceneController().isPresent()) {
            return;
        }

        // Without microphone focus, load() is used. With focus, the scene chosen for the current
        // HMI level is loaded.
        if (!mMicrophoneStatusTracker.hasMicrophoneFocus()) {
            mUxController.getSceneController().get().load();
        } else {
            mUxController.getSceneController().get().loadSceneForCurrentHmiLevel();
        }
    }

    /**
     * Sets the uploaded app icon as the head unit's app icon, using the same file identifier that
     * uploadCriticalImageResources uploads under. It must run only after that file exists on the
     * head unit.
     */
    private void setupAppIcon() {
        ListenableFuture<Void> setAppIconFuture = mSdlRequestClient.setAppIcon(SdlFileId.APP_ICON_NAME.getIdentifier());
        // Success needs no further action. A failure is rethrown as a RuntimeException from the
        // future's callback.
        Futures.addCallback(setAppIconFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void result) {
            }

            @Override
            public void onFailure(Throwable t) {
                throw new RuntimeException(t);
            }
        });
    }

    /**
     * Displays an alert on the application to inform the user that this app is not currently
     * focused and can recommend how the user should re-enable the Alexa app.
     */
    private void showAppNotForegroundedAlert() {
        // The first resource string goes into showAlert's ttsText parameter, and lines two and
        // three become the two alert text fields.
        int duration = ALERT_DURATION_TEN_THOUSAND_IN_MS;
        String alertLine1 = Utilities.getStringResource(mContext, R.string.alert_app_not_foregrounded_line_1);
        Optional<String> alertLine2 = Optional.of(Utilities.getStringResource(mContext, R.string.alert_app_not_foregrounded_line_2));
        Optional<String> alertLine3 = Optional.of(Utilities.getStringResource(mContext, R.string.alert_app_not_foregrounded_line_3));

        // Resolves to showAlert(int, String, Optional, Optional), which sends the alert with no
        // soft buttons.
        showAlert(duration, alertLine1, alertLine2, alertLine3);
    }

    /**
     * Shows a POI choice list that was stored while the HMI level was not FULL. onOnHMIStatus
     * calls it after entering HMI_FULL.
     */
    private void showNavigationChoiceIfInCache() {
        Optional<PoiChoiceList> poiChoiceList = PoiCache.getInstance().fetchPoiChoiceList();
        if (poiChoiceList.isPresent()) {
            showNavigationChoice(poiChoiceList.get().items(), poiChoiceList.get().title());
        }
    }

    /**
     * Asks the user to confirm turning the wake word off. The affirm button sends
     * AFFIRM_TOGGLE_WAKE_WORD, and onButtonPressed then flips the stored preference.
     */
    private void showWakeWordOffAlert() {
        int duration = ALERT_DURATION_TEN_THOUSAND_IN_MS;
        SdlSoftButtonType softButtonTypeOk = SdlSoftButtonType.text(SdlNotificationId.AFFIRM_TOGGLE_WAKE_WORD, Utilities.getStringResource(mContext, R.string.wake_word_turn_off_text));
        SdlSoftButtonType softButtonTypeCancel = SdlSoftButtonType.text(SdlNotificationId.CANCEL_TOGGLE_WAKE_WORD, Utilities.getStringResource(mContext, R.string.wake_word_toggle_cancel_text));
        // Cancel is added before the affirm button, so the head unit receives the buttons in that
        // order. showWakeWordOnAlert uses the same order.
        List<SdlSoftButtonType> softButtonList = new ArrayList<>();
        softButtonList.add(softButtonTypeCancel);
        softButtonList.add(softButtonTypeOk);
        String wakeWordLine1 = Utilities.getStringResource(mContext, R.string.wake_word_disabled_on_HMI_line_1);
        Optional<String> wakeWordLine2 = Optional.of(Utilities.getStringResource(mContext, R.string.wake_word_disabled_on_HMI_line_2));
        Optional<String> wakeWordLine3 = Optional.of(Utilities.getStringResource(mContext, R.string.wake_word_disabled_on_HMI_line_3));
        showAlert(duration, wakeWordLine1, wakeWordLine2, wakeWordLine3, softButtonList);
    }

    /**
     * Mirror of showWakeWordOffAlert for enabling the wake word. Only the affirm label and the
     * three text lines differ; the button ids are the same.
     */
    private void showWakeWordOnAlert() {
        int duration = ALERT_DURATION_TEN_THOUSAND_IN_MS;
        SdlSoftButtonType softButtonTypeOk = SdlSoftButtonType.text(SdlNotificationId.AFFIRM_TOGGLE_WAKE_WORD, Utilities.getStringResource(mContext, R.string.wake_word_turn_on_text));
        SdlSoftButtonType softButtonTypeCancel = SdlSoftButtonType.text(SdlNotificationId.CANCEL_TOGGLE_WAKE_WORD, Utilities.getStringResource(mContext, R.string.wake_word_toggle_cancel_text));
        List<SdlSoftButtonType> softButtonList = new ArrayList<>();
        softButtonList.add(softButtonTypeCancel);
        softButtonList.add(softButtonTypeOk);
        String wakeWordLine1 = Utilities.getStringResource(mContext, R.string.wake_word_enabled_on_HMI_line_1);
        Optional<String> wakeWordLine2 = Optional.of(Utilities.getStringResource(mContext, R.string.wake_word_enabled_on_HMI_line_2));
        Optional<String> wakeWordLine3 = Optional.of(Utilities.getStringResource(mContext, R.string.wake_word_enabled_on_HMI_line_3));
        showAlert(duration, wakeWordLine1, wakeWordLine2, wakeWordLine3, softButtonList);
    }

    /**
     * Registers this instance with the auth controller's signed-in observable, using
     * mOnSigninLogic as the callback.
     */
    private void subscribeLogin() {
        mAuthController.getSignedInObservable().subscribe(this, mOnSigninLogic);
    }

    /**
     * This and the other assistant state methods below share one pattern: update the listening
     * flag, notify the attention-state listener, then forward to the scene controller when a scene
     * exists.
     */
    public void alexaFinishedListening() {
        mIsAlexaListening = false;
        mAttentionStateListener.alexaFinishedListening();

        Optional<SdlSceneController> sceneController = mUxController.getSceneController();
        if (sceneController.isPresent()) {
            sceneController.get().alexaFinishedListening();
        }
    }

    public void alexaFinishedProcessing() {
        mIsAlexaListening = false;
        mAttentionStateListener.alexaFinishedProcessing();

        Optional<SdlSceneController> sceneController = mUxController.getSceneController();
        if (sceneController.isPresent()) {
            sceneController.get().alexaFinishedProcessing();
        }
    }

    /**
     * Informs this class that an Alexa request terminated by way of an error.
     * @param throwable The encountered error.
     */
    public void alexaFinishedProcessingWithError(Throwable throwable) {
        // The error text goes into the metric's extras. This counter carries only the error, not
        // the vehicle pivot.
        Map<String, String> errorExtras = ImmutableMap.of("Error", throwable.toString());
        mDcmMetricsHelper.incrementPMETCounterByOne(
                DcmMetricsHelper.CounterName.ALEXA_REQUEST_FAILED.getMetricName(),
                DcmMetricsHelper.Source.SDL_APP.getSourceName(), errorExtras);

        // Starts the failure sound only when it is not already playing, so errors that arrive
        // close together do not restart it.
        if (!mAlexaRequestFailedMediaPlayer.isPlaying()) {
            mAlexaRequestFailedMediaPlayer.start();
        }
        // Finishes with the normal processing-finished path so listening state and the scene reset
        // as they do after a successful request.
        alexaFinishedProcessing();
    }

    /**
     * Unlike the other state methods, this leaves mIsAlexaListening unchanged.
     */
    public void alexaFinishedSpeaking() {
        mAttentionStateListener.alexaFinishedSpeaking();

        Optional<SdlSceneController> sceneController = mUxController.getSceneController();
        if (sceneController.isPresent()) {
            sceneController.get().alexaFinishedSpeaking();
        }
    }

    /**
     * The only place the listening flag becomes true. handlePttButton and onCommandInvoked read it
     * to avoid starting a second request while listening.
     */
    public void alexaStartedListening() {
        mIsAlexaListening = true;
        mAttentionStateListener.alexaStartedListening();

        Optional<SdlSceneController> sceneController = mUxController.getSceneController();
        if (sceneController.isPresent()) {
            sceneController.get().alexaStartedListening();
        }
    }

    /**
     * Also called from handlePttButton when a press stops an active listening session.
     */
    public void alexaStartedProcessing() {
        mIsAlexaListening = false;
        mAttentionStateListener.alexaStartedProcessing();

        Optional<SdlSceneController> sceneController = mUxController.getSceneController();
        if (sceneController.isPresent()) {
            sceneController.get().alexaStartedProcessing();
        }
    }

    public void alexaStartedSpeaking() {
        mIsAlexaListening = false;
        mAttentionStateListener.alexaStartedSpeaking();

        Optional<SdlSceneController> sceneController = mUxController.getSceneController();
        if (sceneController.isPresent()) {
            sceneController.get().alexaStartedSpeaking();
        }
    }

    /**
     * Builds the one-entry vehicle-data metrics map from cached registration data. With no
     * registration data it returns an empty map, so metrics sent before registration carry no
     * vehicle dimension.
     */
    public Map<String, String> createVehicleDataPivots() {
        // Capacity zero only sets the starting buffer size; appends grow it as needed.
        StringBuilder rpcAsString = new StringBuilder(ZERO);
        Optional<RegistrationData> registrationData = mRegistrationDataCache.getRegistrationData();
        // onAppRegistered updates the cache before calling this method, so after registration this
        // branch is not taken.
        if (!registrationData.isPresent()) {
            return Collections.emptyMap();
        }

        RegistrationData data = registrationData.get();
        rpcAsString.append(HMI);
        if (!data.getHMIVersionString().isPresent() ||
                data.getHMIVersionString().get().equals(FAKE_SYS_SOFT_VERSION)) {
            // in terms of the pivot name, "2.2.sysSoftVersionNull" is equivalent to null
            rpcAsString.append(UNDEFINED);
        } else {
            rpcAsString.append(data.getHMIVersionString().get());
        }

        // Example: HMI version "4.0", message version 4.1 and make "MakeX" give
        // "HMI:4.0_SYNC:4.1_MAKE:MakeX". With every field missing the value is
        // "HMI:UNDEFINED_SYNC:UNDEFINED_MAKE:UNDEFINED".
        rpcAsString.append(SYNC);
        if (data.getSdlMessageVersion().isPresent()) {
            rpcAsString.append(data.getSdlMessageVersion().get().getMajor());
            rpcAsString.append(DOT);
            rpcAsString.append(data.getSdlMessageVersion().get().getMinor());
        } else {
            rpcAsString.append(UNDEFINED);
        }

        // When a vehicle type is present but its make is null, StringBuilder appends the text
        // "null" rather than UNDEFINED.
        rpcAsString.append(MAKE);
        if (data.getVehicleType().isPresent()) {
            rpcAsString.append(data.getVehicleType().get().getMake());
        } else {
            rpcAsString.append(UNDEFINED);
        }

        // The returned ImmutableMap cannot be changed, which is why callers copy it into a HashMap
        // before adding entries.
        return ImmutableMap.of(DcmMetricsHelper.Pivot.VEHICLE_DATA.getMetricName(), rpcAsString.toString());
    }

    /**
     * Returns the stored map itself: empty before registration, otherwise the map built in
     * onAppRegistered.
     */
    public Map<String, String> getVehicleDataPivot() {
        return mVehicleDataPivot;
    }

    /**
     * Asks the head unit to dial the number. The result records whether a call is active, and
     * onOnHMIStatus uses that to defer audible-state changes while a call is active.
     */
    public void initiateNativeCalling(String phoneNumber) {
        // The in-call flag is set only after the head unit accepts the request. A failed request
        // clears it.
        Futures.addCallback(mSdlRequestClient.startNativeCalling(phoneNumber), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void result) {
                mPhoneStateAwareHmiStateManager.setInCall(true);
            }

            @Override
            public void onFailure(Throwable t) {
                mPhoneStateAwareHmiStateManager.setInCall(false);
            }
        });
    }

    // SdlNotificationListener events
    @Override
    public void onAppRegistered() {

        // Telemetry for the companion apps
        CompanionAppUtils.sendAlexaAndMshopCompanionAppMetrics(mContext, this.mDcmMetricsHelper,
                this.mPreferenceHelper.getDefaultSharedPreferences(mContext));

        // Upload critical resources, setup app icon
        uploadCriticalImageResources(this.mContext.getResources());

        // The vehicle type is read before the compatibility check; the same value is later stored
        // in the registration data.
        Optional<VehicleType> vehicleType = mSdlRequestClient.getVehicleType();

        // An incompatible make ends the session. Connection errors from stop are ignored, and no
        // registration data, listener events or phone listener are set up.
        if(!isVehicleMakeCompatibleWithApp(vehicleType.orNull())) {
            try {
                stop();
            } catch (SdlConnectionException e) {};
            return;
        }

        // The returned display capabilities are not used here.
        mSdlRequestClient.getDisplayCapabilities();

        Optional<String> hmiVersion = mSdlRequestClient.getSystemSoftwareVersion();
        Optional<SdlMsgVersion> sdlMsgVersion = mSdlRequestClient.getSdlMsgVersion();
        List<AudioPassThruCapabilities> audioPassThruCapabilities = mSdlRequestClient.getAudioPassThruCapabilities();
        String prettyPresentation = "APT capabilities " + audioPassThruCapabilities;

        // Registration data is built from whatever the proxy reports. Absent fields stay unset,
        // and createVehicleDataPivots later writes them as UNDEFINED.
        RegistrationData.RegistrationDataBuilder registrationDataBuilder = RegistrationData.builder();
        if (vehicleType.isPresent()) {
            // VehicleType
            VehicleType vehicleTypeData = vehicleType.get();
            registrationDataBuilder.vehicleType(vehicleTypeData);
            String vehicleMake = vehicleTypeData.getMake();
            // Reposts the foreground-service notification with the make. This happens only when a
            // vehicle type is present.
            updateForegroundServiceNotificationIfNecessary(vehicleMake);
        }

        if (hmiVersion.isPresent()) {
            registrationDataBuilder.hmiVersionString(hmiVersion.get());
        }

        if (sdlMsgVersion.isPresent()) {
            registrationDataBuilder.sdlMessageVersion(sdlMsgVersion.get());
        }

        // The audioPassThru capabilities are only kept when neither
        // Bluetooth HFP nor the phone mic is the selected input.
        String menuItem = "";
        SharedPreferences sharedPreferences =
                mPreferenceHelper
                        .getDefaultSharedPreferences(mContext.getApplicationContext());
        // If preferences are unavailable or menu_input is unset, menuItem is empty or null.
        // Neither equals the two excluded inputs, so the capabilities are kept.
        if (sharedPreferences != null) {
            menuItem = sharedPreferences.getString("menu_input", null);
        }

        if (!  (  "Bluetooth HFP".equals(menuItem) ||
                "Phone Mic".equals(menuItem) ) ) {
            registrationDataBuilder.audioPassThruCapabilities(audioPassThruCapabilities);
        }

        // The cache must be updated before the pivot is rebuilt, because createVehicleDataPivots
        // reads registration data from the cache, not from this local value.
        RegistrationData registrationData = registrationDataBuilder.build();
        mRegistrationDataCache.updateRegistrationData(mContext, registrationData);
        // Clears recording state left over from an earlier connection before new audio arrives.
        mMicrophoneControllerFactory.getMicrophoneController().clearRecordingState();
        mVehicleDataPivot = createVehicleDataPivots();

        // Without a listener, neither the registration data nor the CONNECTED counter is sent.
        if ( mAvsSdlListener.isPresent() ) {
            mAvsSdlListener.get().onRegistrationDataAvailable(registrationData);
            mDcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.CONNECTED.getMetricName(),
                    DcmMetricsHelper.Source.SDL_APP.getSourceName(), mVehicleDataPivot);
        }
        // HMI capabilities are forwarded only when both they and a listener exist.
        Optional<HMICapabilities> hmiCapabilities = mSdlRequestClient.getHmiCapabilities();
        if ( hmiCapabilities.isPresent() && mAvsSdlListener.isPresent() ) {
            mAvsSdlListener.get().onHmiCapabilitiesDataAvailable(hmiCapabilities.get());
        }

        // Set up the location permission observer
        registerLocationPermissionObserver(registrationData);

        // Starts call-state tracking for this connection; resetState stops it with LISTEN_NONE.
        mTelephoneyManager.listen(mPhoneStateAwareHmiStateManager, PhoneStateListener.LISTEN_CALL_STATE);

        // Marks the connection ready only after registration data, permission observers and phone
        // tracking are all in place.
        onConnectionReady();
    }

    /**
     * When the app becomes ACTIVE, the head-unit display is refreshed so it reflects changes made
     * while the app was not active. Other states and a missing scene are ignored.
     */
    @Override
    public void onApplicationStateChanged(ApplicationStateTracker.ApplicationState state) {
        if (state == ApplicationStateTracker.ApplicationState.ACTIVE &&
                mUxController.getSceneController().isPresent()) {
            mUxController.getSceneController().get().updateDisplay();
        }
    }

    /**
     * Passes each audio pass-through chunk straight to the current microphone controller.
     */
    @Override
    public void onAudioRecorded(OnAudioPassThru notification) {
        mMicrophoneControllerFactory.getMicrophoneController().didRecordAudio(notification);
    }

    /**
     * Maps head-unit hardware and soft buttons to playback, speech and wake-word actions. Presses
     * that ButtonPressedState does not consider clickable are dropped before any work is done.
     */
    @Override
    public void onButtonPressed(OnButtonPress notification) {
        ButtonName button = notification.getButtonName();
        String prettyPresentation = "onButtonPressed: " + button;
        // Presses arriving while the button state is not clickable are ignored. A clickable press
        // is then marked as pressed for the button state to track.
        if (!mButtonPressedState.isButtonClickable()) {
            return;
        }
        mButtonPressedState.setButtonPressed();
        SharedPreferences sharedPreferences;
        switch (button) {
            case OK:
            case PLAY_PAUSE: {
                // Toggles playback from the last media state fired. Any state other than PLAYING,
                // such as paused or stopped, sends PLAY.
                if (mMediaController.getMediaStateObservable().getLastDataFired().getPlaybackState() == MediaState.PlaybackState.PLAYING) {
                    mAvsSdlListener.get().onPlaybackCommand(SdlPlaybackCommand.PAUSE);
                } else {
                    mAvsSdlListener.get().onPlaybackCommand(SdlPlaybackCommand.PLAY);
                }
                break;
            }
            case SEEKLEFT: {
                mAvsSdlListener.get().onPlaybackCommand(SdlPlaybackCommand.PREVIOUS);
                break;
            }
            case SEEKRIGHT: {
                mAvsSdlListener.get().onPlaybackCommand(SdlPlaybackCommand.NEXT);
                break;
            }
            // Custom buttons carry a numeric id that is mapped back to SdlNotificationId. Unknown
            // ids map to nothing and the press is ignored.
            case CUSTOM_BUTTON: {
                final Optional<SdlNotificationId> notificationId =
                        SdlNotificationId.fromRawValue(notification.getCustomButtonID());

                if (notificationId.isPresent()) {
                    SdlNotificationId id = notificationId.get();
                    switch(id) {
                        case PTT_BUTTON_SMALL:
                        case PTT_BUTTON_LARGE:
                            handlePttButton(id);
                            break;
                        case TOGGLE_WAKE_WORD:
                            // The toggle only shows a confirmation alert; the preference changes
                            // later, in AFFIRM_TOGGLE_WAKE_WORD. Without microphone focus on
                            // vehicle-specific variant builds, it shows the not-foregrounded alert
                            // instead.
                            sharedPreferences = mPreferenceHelper.getDefaultSharedPreferences(mContext);
                            if (!mMicrophoneStatusTracker.hasMicrophoneFocus() && BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                                showAppNotForegroundedAlert();
                            } else {
                                // A missing menu_wakeword preference counts as off, so the first
                                // toggle offers to turn the wake word on.
                                boolean currentWakeWordState = sharedPreferences.getBoolean("menu_wakeword", false);
                                if (currentWakeWordState) {
                                    showWakeWordOffAlert();
                                    mDcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.HU_DISABLE_WAKEWORD.getMetricName(),
                                            DcmMetricsHelper.Source.SDL_APP.getSourceName());
                                } else {
                                    showWakeWordOnAlert();
                                    mDcmMetricsHelper.incrementPMETCounterByOne(DcmMetricsHelper.CounterName.HU_ENABLE_WAKEWORD.getMetricName(),
                                            DcmMetricsHelper.Source.SDL_APP.getSourceName());
                                }
                            }
                            break;
                        // Cancel counters depend on the current preference: with the wake word on,
                        // the user cancelled disabling it; with it off, the user cancelled
                        // enabling it.
                        case CANCEL_TOGGLE_WAKE_WORD:
                            // This event is used for metrics so we don't need to notify the listener.
                            if (mPreferenceHelper.getDefaultSharedPreferences(mContext).getBoolean(
                                    "menu_wakeword", false)) {
                                mDcmMetricsHelper.incrementPMETCounterByOne(
                                        DcmMetricsHelper.CounterName.HU_CANCEL_DISABLE_WAKEWORD.getMetricName(),
                                        DcmMetricsHelper.Source.SDL_APP.getSourceName());
                            } else {
                                mDcmMetricsHelper.incrementPMETCounterByOne(
                                        DcmMetricsHelper.CounterName.HU_CANCEL_ENABLE_WAKEWORD.getMetricName(),
                                        DcmMetricsHelper.Source.SDL_APP.getSourceName());
                            }
                            break;
                        // Flips menu_wakeword asynchronously with apply() and counts the
                        // direction. Example: true becomes false and increments the affirm-disable
                        // counter.
                        case AFFIRM_TOGGLE_WAKE_WORD:
                            sharedPreferences = mPreferenceHelper.getDefaultSharedPreferences(mContext);
                            if (sharedPreferences.getBoolean("menu_wakeword", false)) {
                                sharedPreferences.edit().putBoolean("menu_wakeword", false).apply();
                                mDcmMetricsHelper.incrementPMETCounterByOne(
                                        DcmMetricsHelper.CounterName.HU_AFFIRM_DISABLE_WAKEWORD.getMetricName(),
                                        DcmMetricsHelper.Source.SDL_APP.getSourceName());
                            } else {
                                sharedPreferences.edit().putBoolean("menu_wakeword", true).apply();
                                mDcmMetricsHelper.incrementPMETCounterByOne(
                                        DcmMetricsHelper.CounterName.HU_AFFIRM_ENABLE_WAKEWORD.getMetricName(),
                                        DcmMetricsHelper.Source.SDL_APP.getSourceName());
                            }
                            // Refreshes the display so the head unit shows the new wake-word
                            // state.
                            Optional<SdlSceneController> sceneController = mUxController.getSceneController();
                            if (sceneController.isPresent()) {
                                sceneController.get().updateDisplay();
                            }
                            break;
                        default:
                            prettyPresentation = "Unexpected button press " + id;
                    }
                }
                break;
            }
            default:
                prettyPresentation = "Unexpected button press " + button;
        }
    }

    /**
     * Handles head-unit menu and voice commands. Registered command actions take priority, and the
     * fallback handles only the ask-assistant command.
     */
    @Override
    public void onCommandInvoked(OnCommand notification) {
        Integer commandId = notification.getCmdID();

        String prettyPresentation = "onCommandInvoked: " + commandId;

        // When the registry handles the id, nothing else runs. Otherwise the id is mapped to a
        // notification id, and unknown ids are ignored.
        if (!mCommandActionRegistry.actOn(commandId)) {
            final Optional<SdlNotificationId> maybeNotificationId =
                    SdlNotificationId.fromRawValue(commandId);

            if (maybeNotificationId.isPresent()) {
                SdlNotificationId id = maybeNotificationId.get();
                switch (id) {
                    case ASK_ALEXA_COMMAND:
                        // Speech is cancelled even when no new request follows, for example when
                        // the microphone is not available.
                        mAvsSdlListener.get().onSpeechSynthesisCancelled();

                        // A new request starts only if the microphone is available and listening
                        // is not already active. The pivot is copied, as in handlePttButton, with
                        // HMI_NUANCE_COMMAND as the source.
                        if (mMicrophoneStatusTracker.isMicAvailable()) {
                            Map<String, String> pivotForInvocationSource = new HashMap<>(mVehicleDataPivot);
                            pivotForInvocationSource.put(
                                    DcmMetricsHelper.Pivot.ALEXA_INVOCATION_SOURCE.getMetricName(),
                                    HMI_NUANCE_COMMAND);

                            if (!mIsAlexaListening) {
                                mAvsSdlListener.get().onSpeechRequested(pivotForInvocationSource);
                            }
                        }
                        break;
                    default:
                        prettyPresentation = "Unexpected command " + maybeNotificationId.get();
                }
            }
        }
    }

    /**
     * Counts a failed connection with the current vehicle pivot. Before any registration the pivot
     * is empty.
     */
    @Override
    public void onConnectionFailed() {
        mDcmMetricsHelper.incrementPMETCounterByOne(
                DcmMetricsHelper.CounterName.CONNECTION_FAILED.getMetricName(),
                DcmMetricsHelper.Source.SDL_APP.getSourceName(), mVehicleDataPivot);
    }

    /**
     * Called at the end of onAppRegistered once registration setup is complete.
     */
    @Override
    public void onConnectionReady() {
        mLifecycleController.connectionReady();
    }

    /**
     * Handles a disconnect from the proxy by closing the request client and then resetting all
     * connection state.
     */
    @Override
    public void onDisconnect(Exception e, SdlDisconnectedReason reason) {
        String prettyPresentation = "Disconnected for reason: " + reason;
        // The connection is closed before resetState here, while stop does the reverse. Close
        // errors are swallowed so the reset still runs.
        try {
            mSdlRequestClient.closeConnection();
        } catch (SdlConnectionException ignored) {
            /* ignore because its a connection error, and therefore unactionable */
        }

        resetState();
    }

    /**
     * Forwards the distraction notification unchanged; it needs a listener to be set.
     */
    @Override
    public void onDriverDistraction(OnDriverDistraction driverDistraction) {
        String state = driverDistraction.getState().toString();
        mAvsSdlListener.get().onDriverDistraction(driverDistraction);
    }

    /**
     * Uses head-unit GPS only when menu_location is false. That is also the default, so phone
     * location is used only when the user has enabled it.
     */
    @Override
    public void onGPSData(GPSData gpsData) {
        SharedPreferences preferences = mPreferenceHelper.getDefaultSharedPreferences(mContext);
        boolean willUseAndroidLocationService = preferences.getBoolean("menu_location", false);

        if ( ! willUseAndroidLocationService ) {
            SdlGpsData sdlGpsData = SdlGpsData.fromHeadUnitGpsData(gpsData).build();
            mAvsSdlListener.get().onGpsDataChange(sdlGpsData);
        }
    }

    /**
     * Central HMI state handler. It runs first-run registration, starts the client, switches
     * scenes by level, updates permissions, and maps the audio streaming state for the listener.
     */
    @SuppressLint("NewApi")
    @Override
    public void onOnHMIStatus(OnHMIStatus hmiStatus) {
        HMILevel hmiLevel = hmiStatus.getHmiLevel();
        String prettyPresentation = "onOnHMIStatus called " + hmiLevel;
        // The first-run flag and the local guard together make registration run once per
        // connection.
        if (hmiStatus.getFirstRun() && !mHasPerformedFirstRun) {
            mHasPerformedFirstRun = true;
            onAppRegistered();
        }

        // onDeviceConnected waits for a listener and a visible level. Example: NONE then FULL
        // sends it on FULL; a later NONE clears the flag so the next FULL sends it again.
        if (!mHasAlexaClientStarted && HMILevel.HMI_NONE != hmiLevel && mAvsSdlListener.isPresent()) {
            mAvsSdlListener.get().onDeviceConnected();
            mHasAlexaClientStarted = true;
        }
        // Each level branch reads mCurrentHmiLevel before the shared assignment after the switch,
        // so it sees the previous level.
        switch (hmiLevel) {
            case HMI_FULL: {
                setHMIScene(HMILevel.HMI_FULL);
                mLifecycleController.appInForeground();
                if(BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                    // The not-foregrounded alert appears only when entering FULL from another
                    // level without microphone focus, so repeated FULL statuses do not show it
                    // again.
                    if ((mCurrentHmiLevel != HMILevel.HMI_FULL && (!mMicrophoneStatusTracker.hasMicrophoneFocus()))) {
                        showAppNotForegroundedAlert();
                    }
                }
                // Set before showNavigationChoiceIfInCache so showNavigationChoice sees HMI_FULL
                // and displays the cached list instead of storing it again.
                mCurrentHmiLevel = HMILevel.HMI_FULL;

                showNavigationChoiceIfInCache();

                break;
            }

            case HMI_LIMITED: {
                setHMIScene(HMILevel.HMI_LIMITED);
                mLifecycleController.appInForeground();
                break;
            }

            case HMI_BACKGROUND: {
                mLifecycleController.appInBackground();
                break;
            }

            // HMI_NONE means the app left the head unit. The listener is told the user exited, the
            // lifecycle becomes not active and the client-started flag is cleared.
            case HMI_NONE: {
                if ( mAvsSdlListener.isPresent() ) {
                    // Inform the listener so that it can e.g. update its UI.
                    mAvsSdlListener.get().onUserExited();
                }
                mLifecycleController.appNotActive();
                mHasAlexaClientStarted = false;
                break;
            }

            default:
                prettyPresentation = "Received unexpected HMILevel " + hmiLevel;
        }

        // Records the new level for every branch, including unexpected ones, and passes it to the
        // permission controller so permission checks use the current level.
        mCurrentHmiLevel = hmiLevel;
        mPermissionController.updateHmiLevel(hmiLevel);

        AudioStreamingState audioStreamingState = hmiStatus.getAudioStreamingState();
        prettyPresentation = "audioStreamingState: " + audioStreamingState;
        // AUDIBLE and ATTENUATED both map to AUDIBLE. During a call, the change is stored as
        // pending in the phone-state manager instead of being sent to the listener.
        switch (audioStreamingState) {
            case AUDIBLE:
            case ATTENUATED:
                if (mPhoneStateAwareHmiStateManager.isInCall()) {
                    mPhoneStateAwareHmiStateManager.setPendingHmiAudibleState(true);
                } else {
                    mAvsSdlListener.get().onAudioStreamingState(SdlAudioStreamingState.AUDIBLE);
                }
                break;
            case NOT_AUDIBLE:
                // NOT_AUDIBLE clears any pending audible state and is forwarded right away, even
                // during a call.
                mPhoneStateAwareHmiStateManager.setPendingHmiAudibleState(false);
                mAvsSdlListener.get().onAudioStreamingState(SdlAudioStreamingState.NOT_AUDIBLE);
                break;
            default:
                prettyPresentation = "Unknown audioStreamingState: " + audioStreamingState;
                break;
        }
    }

    /**
     * Update the permission controller with any new permissions
     * @param permissionChange the notification from sdl
     */
    @Override
    public void onPermissionsChange(OnPermissionsChange permissionChange) {
        // Each permission item replaces that RPC's permission sets in the controller. The allowed
        // HMI levels, allowed parameters and user-disallowed parameters are each turned into an
        // immutable set.
        for (PermissionItem permissionItem : permissionChange.getPermissionItem()) {
            String rpcName = permissionItem.getRpcName();

            Set<HMILevel> hmiAllow = Utilities.toImmutableSet(
                    permissionItem.getHMIPermissions().getAllowed()
            );

            ParameterPermissions parameterPermissions = permissionItem.getParameterPermissions();
            Set<String> parameterAllowed = Utilities.toImmutableSet(parameterPermissions.getAllowed());
            Set<String> parameterUserDisallowed = Utilities.toImmutableSet(
                    parameterPermissions.getUserDisallowed()
            );

            mPermissionController.updateRpcPermissions(
                    rpcName,
                    hmiAllow,
                    parameterAllowed,
                    parameterUserDisallowed
            );
        }
    }

    /**
     * Installs the listener that receives app events and shares it with the phone-state manager.
     * Focus-state subscriptions are keyed by the listener, so the old one must be removed first to
     * avoid two listeners receiving focus changes.
     */
    public void setAvsSdlListener(@NonNull AvsSdlListener avsSdlListener) {
        Optional<AvsSdlListener> oldAvsSdlListener = mAvsSdlListener;

        mAvsSdlListener = Optional.of(avsSdlListener);
        mPhoneStateAwareHmiStateManager.setAvsSdlListener(avsSdlListener);

        // Cancels by the old listener object, which is the key it was subscribed under below.
        if (oldAvsSdlListener.isPresent()) {
            mLifecycleController.getFocusStateObservable().cancelSubscription(oldAvsSdlListener.get());
        }
        // Subscribes the new listener with the focus observer from the constructor; the first call
        // needs no cancellation.
        mLifecycleController.getFocusStateObservable()
                .subscribe(mAvsSdlListener.get(), mOnFocusStateChangeLogic);
    }

    /**
     * Convenience overload that shows an alert for DEFAULT_ALERT_DURATION_IN_MS (5000 ms) with no
     * soft buttons.
     */
    public void showAlert(String ttsText, Optional<String> alertText1, Optional<String> alertText2) {
        int duration = DEFAULT_ALERT_DURATION_IN_MS;
        showAlert(duration, ttsText, alertText1, alertText2);
    }

    /**
     * Attempt to display the list of POIs given by choiceList
     * if the current state does not allow the display of a list, store it until
     * we are in a state that allows it.
     *
     * @param choiceList List of POIs
     * @param choiceText Title of the list
     */
    public void showNavigationChoice(List<PoiItem> choiceList, String choiceText) {
        // The choices are only shown while the HMI level is full.
        if (mCurrentHmiLevel != HMILevel.HMI_FULL) {
            // Outside HMI_FULL, or before any HMI status (a null level), the list is stored in the
            // POI cache and returns at once. onOnHMIStatus shows it when FULL is reached.
            PoiChoiceList poiChoiceList = PoiChoiceList.builder()
                    .poiItemList(choiceList)
                    .poiTitle(choiceText)
                    .build();
            PoiCache.getInstance().storePoiChoiceList(poiChoiceList);
            return;
        }

        // The user's selection arrives through the future. A failed or cancelled interaction is
        // ignored in onFailure.
        ListenableFuture<PoiItem> choiceFuture = mInteractionManager.showChoices(choiceText, choiceList);
        Futures.addCallback(choiceFuture, new FutureCallback<PoiItem>() {
            @Override
            public void onSuccess(PoiItem results) {
                results.toString();
                // With a listener, the chosen POI goes to the listener as a navigation request;
                // otherwise it is sent straight to the head unit. Both paths call get() on its
                // location data, which must be present.
                if (mAvsSdlListener.isPresent()) {
                    mAvsSdlListener.get().onNavigationRequest(results.locationData().get());
                } else {
                    startNavigation(results.locationData().get());
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });

    }

    /**
     * Sends a location to the head unit for navigation. Data that already has an address is passed
     * through unchanged.
     */
    public ListenableFuture<SendLocationResponse> startNavigation(LocationData locationData) {
        LocationData convertedLocationData = locationData;

        // Without an address, use the latitude and longitude as the address.
        if (!locationData.locationAddress().isPresent()) {
            // Example: latitude 47.6 and longitude -122.3 with no address give the single address
            // line "47.6, -122.3". The name becomes "Destination" unless one was given.
            List<String> addressList = Arrays.asList(
                    locationData.latitudeInDegrees() + ", " + locationData.longitudeInDegrees()
            );

            String locationName;
            if (locationData.locationName().isPresent()) {
                locationName = locationData.locationName().get();
            } else {
                locationName = DESTINATION;
            }

            // The rebuilt location keeps only address, name and coordinates; any other
            // LocationData fields are not copied.
            convertedLocationData = LocationData.builder()
                    .locationAddress(addressList)
                    .locationName(locationName)
                    .longitudeInDegrees(locationData.longitudeInDegrees())
                    .latitudeInDegrees(locationData.latitudeInDegrees())
                    .build();
        }

        // Returns the head unit's SendLocation response future to the caller.
        return mSdlRequestClient.startNavigation(convertedLocationData);
    }

    /**
     * Manual Disposal outside of unregistering as app
     *
     * @throws SdlConnectionException
     */
    public void stop() throws SdlConnectionException {
        // Clears local state before closing the connection, the reverse of onDisconnect. An
        // SdlConnectionException from closing reaches the caller after the state is already reset.
        resetState();
        mSdlRequestClient.closeConnection();
    }

    /**
     * Reposts the foreground-service notification for the given make. Posting under
     * FOREGROUND_SERVICE_NOTIFICATION_ID replaces the existing notification with that id.
     */
    @VisibleForTesting
    void updateForegroundServiceNotificationIfNecessary(String vehicleMake) {
        // The make may be null; Optional.fromNullable turns that into absent.
        Notification serviceNotification =
                Utilities.createForegroundServiceNotification(mContext, mAppAssets, Optional.fromNullable(vehicleMake));
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.FOREGROUND_SERVICE_NOTIFICATION_ID, serviceNotification);
    }

    /**
     * Makes sure the persistent app icon exists on the head unit and then sets it as the app icon.
     * onAppRegistered calls this early in registration.
     */
    @VisibleForTesting
    void uploadCriticalImageResources(Resources resources) {
        // Marked persistent and named by APP_ICON_NAME, which is the same identifier setupAppIcon
        // and the presence check use.
        SdlImage appIcon = mSdlImageFactory.create(SdlFileId.APP_ICON_NAME,
                mAppAssets.getAppIconImageResourceId(),
                resources,
                SdlImage.Persistent.PERSISTENT);

        final String appIconName = SdlFileId.APP_ICON_NAME.getIdentifier();
        // The request client checks whether the file already exists and calls one of the three
        // branches. Every branch ends in setupAppIcon, either directly or after an upload.
        mSdlRequestClient.onFilePresence(
                appIconName, new SdlRequestClient.FilePresenceBasedTask() {

                @Override
                public void executeIfMissing() {
                    // Missing file: upload first, then set the icon only after the upload
                    // succeeds, so the head unit never points at a missing file.
                    ListenableFuture<Void> f = mSdlRequestClient.uploadImage(appIcon);
                    Futures.addCallback(f, new FutureCallback<Void>() {

                        @Override
                        public void onSuccess(@Nullable Void result) {
                            setupAppIcon();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            throw new RuntimeException(t);
                        }
                    });
                }

                // The file is already on the head unit, so it is set as the icon without uploading
                // again.
                @Override
                public void executeIfPresent() {
                    setupAppIcon();
                }

                // When the presence check itself fails, the image is uploaded anyway, the same as
                // when the file is missing.
                @Override
                public void onError(java.lang.Throwable throwable) {
                    ListenableFuture<Void> f = mSdlRequestClient.uploadImage(appIcon);
                    Futures.addCallback(f, new FutureCallback<Void>() {

                        @Override
                        public void onSuccess(@Nullable Void result) {
                            setupAppIcon();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            throw new RuntimeException(t);
                        }
                    });
                }

            });
    }

    /**
     * Sends an alert with an explicit duration and no soft buttons. The duration is always wrapped
     * as present.
     */
    public void showAlert(
            int duration,
            String ttsText,
            Optional<String> alertText1,
            Optional<String> alertText2
    ) {
        mSdlRequestClient.showAlert(
                ttsText,
                alertText1,
                alertText2,
                Optional.of(duration),
                Optional.<List<SdlSoftButtonType>>absent()
        );
    }

    /**
     * Same as the four-argument overload but attaches the given soft buttons. The wake-word alerts
     * use it for their cancel and affirm choices.
     */
    public void showAlert(
            int duration,
            String ttsText,
            Optional<String> alertText1,
            Optional<String> alertText2,
            List<SdlSoftButtonType> softButtonList
    ) {
        mSdlRequestClient.showAlert(
                ttsText,
                alertText1,
                alertText2,
                Optional.of(duration),
                Optional.of(softButtonList)
        );
    }

}
