/*
 * Chooses the scene controller for a connected head unit from its registration data and records
 * the outcome in shared preferences under IS_SYNC_COMPATIBLE. make accepts the unit if its HMI
 * version meets the build's minimum SDL version, or its SDL message version meets the build's
 * minimum message version, or the build is a Toyota or Lexus variant. Accepted units get the full
 * controller with every scene and menu navigation; the rest get a controller whose scenes are all
 * one upgrade prompt. Each controller is built lazily on first request and cached in an Optional
 * field, so later calls return the same instance whatever registration data they pass.
 */
package com.amazon.alexa.sdl.scene;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.RegistrationData;
import com.amazon.alexa.sdl.SdlDisplayManager;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.amazon.alexa.sdl.SoftwareVersion;
import com.amazon.alexa.sdl.amazonalexaauto.AppPermissionsController;
import com.amazon.alexa.sdl.amazonalexaauto.MicrophoneStatusTracker;
import com.amazon.alexa.sdl.auth.AuthController;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.media.ActiveMediaTrackRegister;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Creates the {@link SdlSceneController} to use for a connected head unit, based on its
 * {@link RegistrationData}. Supported head units get the full scene controller, others get a
 * controller that only shows the upgrade scene.
 */
public class SdlSceneControllerFactoryImpl implements SdlSceneControllerFactory {
    private static final String TAG = SdlSceneControllerFactoryImpl.class.getSimpleName();

    /**
     * Passed as the menu-navigation argument of SdlSceneControllerImpl: the full controller gets
     * SUPPORTS_MENU_NAVIGATION, the upgrade controller gets NO_MENU_NAVIGATION.
     */
    private static final boolean NO_MENU_NAVIGATION = false;
    private static final boolean SUPPORTS_MENU_NAVIGATION = true;

    /**
     * Absent until makeSyncV2Dot2SceneController first runs, then holds that controller for the
     * factory's lifetime; nothing resets it.
     */
    private Optional<? extends SdlSceneController> mSceneControllerFor2Dot2Plus =
            Optional.absent();
    /**
     * Cached upgrade controller; its layout is fixed by the registration data of the first call
     * that builds it and is not recomputed later.
     */
    private Optional<? extends SdlSceneController> mUpgradeSceneController =
            Optional.absent();

    // Make a scene controller for all older syncs
    private Optional<? extends SdlSceneController> mSceneControllerForOlderSync =
            Optional.absent();

    /**
     * Collaborators kept only to be handed to each SdlSceneControllerImpl the factory builds; the
     * upgrade controller reuses all of them except the scene objects.
     */
    private final SdlRequestClient mRequestClient;
    private final AuthController mAuthController;
    private final SdlMediaController mMediaController;
    private final AppPermissionsController mAppPermissionsController;
    private final SdlDisplayManager mDisplayManager;
    private final MicrophoneStatusTracker mMicrophoneStatusTracker;
    private final SdlAppAssets mAppAssets;
    private final HomeScene mHomeScene;
    private final LoggedOutScene mLoggedOutScene;
    private final MediaScene mMediaScene;
    private final AppUpdateRequiredScene mAppUpdateRequiredScene;
    private final HMILimitedDefaultScene mHmiLimitedDefaultScene;
    private final AppPermissionsRequiredScene mAppPermissionsRequiredScene;
    private final HmiLimitedLoggedOutScene mHmiLimitedLoggedOutScene;
    private final HmiLimitedAppPermissionsRequiredScene mHmiLimitedAppPermissionsRequiredScene;
    private final HMILimitedAppNotForegroundedScene mHmiLimitedAppNotForegroundedScene;
    private final ActiveMediaTrackRegister mActiveTrackRegister;
    private final Context mContext;
    private final Handler mHandler;
    private final PreferenceHelper mPreferenceHelper;
    private final LocalBroadcaster mLocalBroadcaster;
    private final BuildVariables mBuildVariables;

    /**
     * Every argument goes through Preconditions.checkNotNull, so a null argument throws
     * NullPointerException here. No controller is built yet, which leaves construction to the
     * first make call.
     */
    public SdlSceneControllerFactoryImpl(SdlRequestClient sdlRequestClient,
                                         AuthController authController,
                                         SdlMediaController mediaController,
                                         AppPermissionsController appPermissionsController,
                                         SdlDisplayManager displayManager,
                                         MicrophoneStatusTracker microphoneStatusController,
                                         SdlAppAssets appAssets,
                                         HomeScene homeScene,
                                         LoggedOutScene loggedOutScene,
                                         MediaScene mediaScene,
                                         AppUpdateRequiredScene appUpdateRequiredScene,
                                         HMILimitedDefaultScene hmiLimitedDefaultScene,
                                         AppPermissionsRequiredScene appPermissionsRequiredScene,
                                         HmiLimitedLoggedOutScene hmiLimitedLoggedOutScene,
                                         HmiLimitedAppPermissionsRequiredScene
                                                 hmiLimitedAppPermissionsRequiredScene,
                                         HMILimitedAppNotForegroundedScene hmiLimitedAppNotForegroundedScene,
                                         ActiveMediaTrackRegister activeTrackRegister,
                                         Context context,
                                         Handler handler,
                                         PreferenceHelper preferenceHelper,
                                         LocalBroadcaster localBroadcaster,
                                         BuildVariables buildVariables) {
        this.mRequestClient = Preconditions.checkNotNull(sdlRequestClient);
        this.mAuthController = Preconditions.checkNotNull(authController);
        this.mMediaController = Preconditions.checkNotNull(mediaController);
        this.mAppPermissionsController = Preconditions.checkNotNull(appPermissionsController);
        this.mDisplayManager = Preconditions.checkNotNull(displayManager);
        this.mMicrophoneStatusTracker = Preconditions.checkNotNull(microphoneStatusController);
        this.mAppAssets = Preconditions.checkNotNull(appAssets);
        this.mHomeScene = Preconditions.checkNotNull(homeScene);
        this.mLoggedOutScene = Preconditions.checkNotNull(loggedOutScene);
        this.mMediaScene = Preconditions.checkNotNull(mediaScene);
        this.mAppUpdateRequiredScene = Preconditions.checkNotNull(appUpdateRequiredScene);
        this.mHmiLimitedDefaultScene = Preconditions.checkNotNull(hmiLimitedDefaultScene);
        this.mAppPermissionsRequiredScene = Preconditions.checkNotNull(appPermissionsRequiredScene);
        this.mHmiLimitedLoggedOutScene = Preconditions.checkNotNull(hmiLimitedLoggedOutScene);
        this.mHmiLimitedAppPermissionsRequiredScene = Preconditions.checkNotNull(
                hmiLimitedAppPermissionsRequiredScene
        );
        this.mHmiLimitedAppNotForegroundedScene = Preconditions.checkNotNull(hmiLimitedAppNotForegroundedScene);
        this.mActiveTrackRegister = Preconditions.checkNotNull(activeTrackRegister);
        this.mContext = Preconditions.checkNotNull(context);
        this.mHandler = Preconditions.checkNotNull(handler);
        this.mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        this.mLocalBroadcaster = Preconditions.checkNotNull(localBroadcaster);
        this.mBuildVariables = Preconditions.checkNotNull(buildVariables);
    }

    /**
     * Fallback check on the SDL message version: an absent version yields false, and a present one
     * qualifies when greaterThanOrEqual reports it at or above the build's minimum message
     * version.
     */
    private boolean isEligibleFromGuessing(Optional<SoftwareVersion> sdlMessageVersion) {
        if (sdlMessageVersion.isPresent()) {
            SoftwareVersion version = sdlMessageVersion.get();
            SoftwareVersion minMsgVersion = mBuildVariables.getMinMsgVersion();
            int major = version.getMajor();
            int minor = version.getMinor();
            return version.greaterThanOrEqual(minMsgVersion);
        }
        return false;
    }

    /**
     * Checks the HMI version against the build's minimum SDL version first and returns true when
     * it is at or above it. An absent or lower HMI version does not reject the unit; control falls
     * through to the message-version check, so a unit can still qualify on its message version
     * alone.
     */
    private boolean isHmiVersionSupported(RegistrationData registrationData) {
        Optional<SoftwareVersion> hmiVersion = registrationData.getHMIVersion();

        if (hmiVersion.isPresent()) {
            SoftwareVersion version = hmiVersion.get();
            SoftwareVersion minKnownSdlVersion = mBuildVariables.getMinSdlVersion();

            if (version.greaterThanOrEqual(minKnownSdlVersion)) {
                return true;
            }
        }

        return isEligibleFromGuessing(registrationData.getSdlMessageVersion());
    }

    @Override
    public SdlSceneController make(RegistrationData registrationData) {
        // The editor is taken on every call, so the compatibility flag is rewritten on each
        // registration, including when a cached controller is returned.
        SharedPreferences.Editor prefs = mPreferenceHelper.getDefaultSharedPreferencesEditor(mContext);

        // The variant check makes Toyota and Lexus builds skip the version checks entirely. It
        // reads BuildVariables.getInstance() rather than the injected mBuildVariables, so it is
        // not governed by the injected instance.
        if (isHmiVersionSupported(registrationData) || BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            // apply() writes asynchronously, so the stored flag may not be on disk yet when the
            // controller is returned.
            prefs.putBoolean("com.amazon.alexa.sdl.IS_SYNC_COMPATIBLE", true).apply();
            return makeSyncV2Dot2SceneController();
        }

        prefs.putBoolean("com.amazon.alexa.sdl.IS_SYNC_COMPATIBLE", false).apply();
        return makeUpdateSceneController(registrationData);
    }



    /**
     * The scene arguments are in the order of SdlSceneControllerImpl's parameters, with the
     * logged-out scene ahead of the home scene. Reordering them would put scenes in the wrong
     * slots without a compile error, because of how the scene types line up with the parameters.
     */
    @VisibleForTesting
    SdlSceneController makeSyncV2Dot2SceneController() {
        // Built only on the first call; later calls skip construction and return the cached
        // instance.
        if (!mSceneControllerFor2Dot2Plus.isPresent()) {
            mSceneControllerFor2Dot2Plus = Optional.of(new SdlSceneControllerImpl(
                    mRequestClient,
                    mAuthController,
                    mMediaController,
                    mAppPermissionsController,
                    mDisplayManager,
                    mMicrophoneStatusTracker,
                    mAppAssets,
                    mLoggedOutScene,
                    mHomeScene,
                    mMediaScene,
                    mAppUpdateRequiredScene,
                    mHmiLimitedDefaultScene,
                    mAppPermissionsRequiredScene,
                    mHmiLimitedLoggedOutScene,
                    mHmiLimitedAppPermissionsRequiredScene,
                    mHmiLimitedAppNotForegroundedScene,
                    mActiveTrackRegister,
                    mContext,
                    mPreferenceHelper,
                    mLocalBroadcaster,
                    SUPPORTS_MENU_NAVIGATION,
                    mHandler));
        }
        return mSceneControllerFor2Dot2Plus.get();
    }

    /**
     * registrationData is only read on the call that builds the controller. Once the controller is
     * cached, later arguments have no effect.
     */
    @VisibleForTesting
    SdlSceneController makeUpdateSceneController(RegistrationData registrationData) {
        if (!mUpgradeSceneController.isPresent()) {
            // Any HMI major version of 2 or more counts here, not just 2. For example, HMI 2.0 or
            // 3.1 gives TEXT_WITH_GRAPHIC, while 1.x or an absent HMI version gives MEDIA.
            boolean isSyncSdlVersiongEqualToTwo =
                    registrationData.getHMIVersion().isPresent()
                        && registrationData.getHMIVersion().get().getMajor() >= 2;
            SdlLayout layout = isSyncSdlVersiongEqualToTwo ? SdlLayout.TEXT_WITH_GRAPHIC : SdlLayout.MEDIA;
            // One PleaseUpgradeScene instance fills all nine scene slots below. Whatever state the
            // controller switches to, such as logged out, home, media or an HMI-limited scene, the
            // head unit shows the same upgrade prompt. NO_MENU_NAVIGATION keeps the user from
            // navigating away.
            PleaseUpgradeScene pleaseUpgradeScene = new PleaseUpgradeScene(mContext, mAppAssets, layout);
            mUpgradeSceneController = Optional.of(new SdlSceneControllerImpl(
                    mRequestClient,
                    mAuthController,
                    mMediaController,
                    mAppPermissionsController,
                    mDisplayManager,
                    mMicrophoneStatusTracker,
                    mAppAssets,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    pleaseUpgradeScene,
                    mActiveTrackRegister,
                    mContext,
                    mPreferenceHelper,
                    mLocalBroadcaster,
                    NO_MENU_NAVIGATION,
                    mHandler));
        }
        // Returns the cached instance, which may have been built from an earlier unit's
        // registration data.
        return mUpgradeSceneController.get();
    }
}
