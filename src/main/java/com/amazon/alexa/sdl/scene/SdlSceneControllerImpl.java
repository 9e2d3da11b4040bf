/*
 * Chooses which scene a connected head unit shows and pushes that scene's layout and fields to the
 * display manager, based on login status, app-update requirement, app permissions, microphone
 * focus, HMI level and media playback. load picks a starting scene from shared preferences and
 * trackers, then subscribes to sign-in, permission and microphone observables whose callbacks
 * either call load again or swap in a fallback scene; loading the home scene also subscribes to
 * media state, whose callbacks move to and from the media scene. Every scene change goes through
 * setCurrentScene, which redraws and calls onLoad only when the scene really changes, while
 * attention-state callbacks redraw the current scene with new fields. Delayed work, including the
 * return to idle, media dismissal and the permission polling loop, runs as Runnables posted on the
 * injected Handler, and reset cancels the subscriptions and pending timers.
 */
package com.amazon.alexa.sdl.scene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.alexa.sdl.SdlDisplayManager;
import com.amazon.alexa.sdl.SdlMenuCommand;
import com.amazon.alexa.sdl.SdlNotificationId;
import com.amazon.alexa.sdl.SdlRequestClient;
import com.amazon.alexa.sdl.VersionManagementUtils;
import com.amazon.alexa.sdl.alexa.AlexaAttentionState;
import com.amazon.alexa.sdl.amazonalexaauto.AppPermissionsController;
import com.amazon.alexa.sdl.amazonalexaauto.MicrophoneStatusTracker;
import com.amazon.alexa.sdl.auth.AuthController;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.media.ActiveMediaTrackRegister;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.amazon.alexa.sdl.media.state.MediaState;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The nine injected scenes are fixed roles: mCurrentScene says which one is showing, and
 * mCurrentAttentionState and mMediaData decide the fields it renders. mHmiLevel chooses the
 * HMI-limited variant of the logged-out, permissions and not-foregrounded scenes.
 */
public class SdlSceneControllerImpl implements SdlSceneController {
    private static final String TAG = SdlSceneControllerImpl.class.getSimpleName();

    /**
     * Delay before a finish event drops the attention state to idle; a start event within this
     * second cancels the pending clear, so a listening-to-processing hand-off never briefly
     * redraws as idle.
     */
    @VisibleForTesting
    static final long ATTENTION_STATE_TIMEOUT_IN_MS = 1000L;
    /**
     * After a NOT_PLAYING state with media shown, the media scene is dismissed 10 000 ms later
     * unless a PLAYING or PAUSED state cancels it first through clearMediaSceneTimers.
     */
    @VisibleForTesting
    static final long DISMISS_MEDIA_DELAY_IN_MS = 1000L * 10L;
    /**
     * While permissions are missing, mCheckPermissionsTask re-posts itself at this 10 000 ms
     * interval until they are granted or another scene stops the loop.
     */
    private static final long PERMISSIONS_CHECK_REFRESH_INTERVAL_IN_MS = 1000L * 10L;

    /**
     * Used by getThingsToTryScrollableMessage to find a string-array resource named after a
     * category plus THINGS_TO_TRY_TRAILING_STRING.
     */
    private static final String ARRAY_STRING = "array";
    private static final String LINE_FEED = "\n";
    /**
     * Playback position passed to the media clock when the active track has no info or no
     * position.
     */
    private static final long PLAYBACK_POSITION_ZERO_IN_MS = 0L;
    private static final String THINGS_TO_TRY_TRAILING_STRING = "_things_to_try";

    /**
     * Zero-based menu slots passed to SdlMenuCommand; UNSPECIFIED is used for sub-menu entries and
     * for commands built only to be removed.
     */
    private static final Optional<Integer> FIRST = Optional.of(0);
    private static final Optional<Integer> SECOND = Optional.of(1);
    private static final Optional<Integer> THIRD = Optional.of(2);
    private static final Optional<Integer> UNSPECIFIED = Optional.absent();

    /**
     * Shown whenever the home scene loads; a PLAYING state replaces it with the track's own
     * control list.
     */
    private static final List<MediaPlaybackControlNames> PLAYBACK_CONTROLS_FULL_SET = ImmutableList.of(
            MediaPlaybackControlNames.PREVIOUS,
            MediaPlaybackControlNames.PLAY_PAUSE,
            MediaPlaybackControlNames.NEXT);

    /**
     * In this class it is used only to start and pause the media clock.
     */
    private final SdlRequestClient mRequestClient;

    private final AuthController mAuthController;
    private final SdlMediaController mMediaController;
    private final AppPermissionsController mAppPermissionsController;
    private final SdlDisplayManager mDisplayManager;
    private final MicrophoneStatusTracker mMicrophoneStatusTracker;

    private final SdlAppAssets mAppAssets;

    private final SdlScene mLoggedOutScene;
    private final SdlScene mHomeScene;
    private final SdlScene mMediaScene;
    private final SdlScene mAppUpdateRequiredScene;
    private final SdlScene mHmiLimitedDefaultScene;
    private final SdlScene mPermissionsRequiredScene;
    private final SdlScene mHmiLimitedLoggedOutScene;
    private final SdlScene mHmiLimitedAppPermissionsRequiredScene;
    private final SdlScene mHmiLimitedAppNotForegroundedScene;
    private final ActiveMediaTrackRegister mActiveMediaTrackRegister;

    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;
    private final LocalBroadcaster mLocalBroadcaster;
    /**
     * When false, insertMenuCommand and removeMenuCommand do nothing and the top-level menu is
     * never sent; the things-to-try sub-menu is still set and removed, since those paths do not
     * check this flag.
     */
    private final boolean doesSupportMenuNavigation;

    /**
     * All timers and the permission loop run on this handler. removeCallbacks matches by Runnable
     * instance, so the tasks below are created once and kept in final fields.
     */
    private final Handler mHandler;

    /**
     * Each task is built once, so the instance posted is the same one later passed to
     * removeCallbacks.
     */
    private final Runnable mDismissMediaSceneTask;
    private final Runnable mTimeoutMediaSceneTask;
    private final Runnable mClearStatusTask;
    private final Runnable mDisplayHomeSceneTask;
    private final Runnable mDisplayMediaSceneTask;
    private final Runnable mCheckPermissionsTask;
    private final Runnable mNavigateHomeCommandAction;
    private final Runnable mNavigateNowPlayingCommandAction;
    /**
     * The update-required receiver that load registered last, unregistered before the next one
     * and by reset.
     */
    private BroadcastReceiver mUpdateRequiredReceiver;

    /**
     * Kept as fields so the same instance is passed to subscribe; cancellation is by subscriber,
     * using this as the key.
     */
    private final Observable.OnObserved<Boolean> mOnSignedInLogic;
    private final Observable.OnObserved<MediaState> mOnMediaStateLogic;
    private final Observable.OnObserved<Boolean> mOnPermissionsChangedLogic;
    private final Observable.OnObserved<Boolean> mOnMicStatusChangedLogic;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * referenced only locally could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mWakeWordEnabledListener;

    /**
     * Absent until the first setCurrentScene; loadHomeScene and isReadyForHMIInteraction treat
     * absent as no scene shown.
     */
    private Optional<SdlScene> mCurrentScene = Optional.absent();
    private AlexaAttentionState mCurrentAttentionState = AlexaAttentionState.IDLE;
    /**
     * Presence marks the media scene as loaded: setMediaData loads the media scene only on the
     * absent-to-present change and redraws on later updates.
     */
    private Optional<SdlMediaData> mMediaData = Optional.absent();
    /**
     * Only moves from absent to present, since setHmiLevel ignores absent values.
     */
    private Optional<HMILevel> mHmiLevel = Optional.absent();
    /**
     * Local mirror of the top-level menu; the whole set is resent to the display on every change.
     */
    private Set<SdlMenuCommand> mMenuCommands = new HashSet<>();
    /**
     * Rebuilt from resources on each insertThingsToTrySubMenu call and passed back when the
     * sub-menu is removed.
     */
    private List<SdlMenuCommand> mSubMenuCommands = new ArrayList<>();

    public SdlSceneControllerImpl(SdlRequestClient requestClient,
                                  AuthController authController,
                                  SdlMediaController mediaController,
                                  AppPermissionsController appPermissionsController,
                                  SdlDisplayManager displayManager,
                                  MicrophoneStatusTracker microphoneStatusTracker,
                                  SdlAppAssets appAssets,
                                  SdlScene loggedOutScene,
                                  SdlScene homeScene,
                                  SdlScene mediaScene,
                                  SdlScene appUpdateRequiredScene,
                                  SdlScene hmiLimitedDefaultScene,
                                  SdlScene permissionsRequiredScene,
                                  SdlScene hmiLimitedLoggedOutScene,
                                  SdlScene hmiLimitedAppPermissionsRequiredScene,
                                  SdlScene hmiLimitedAppNotForegroundedScene,
                                  ActiveMediaTrackRegister activeMediaTrackRegister,
                                  Context context,
                                  PreferenceHelper preferenceHelper,
                                  LocalBroadcaster localBroadcaster,
                                  boolean doesSupportMenuNavigation,
                                  Handler handler) {
        // Every collaborator is required: checkNotNull throws NullPointerException here rather
        // than later inside a callback or Handler task.
        this.mRequestClient = checkNotNull(requestClient);
        this.mAuthController = checkNotNull(authController);
        this.mMediaController = checkNotNull(mediaController);
        this.mAppPermissionsController = checkNotNull(appPermissionsController);
        this.mDisplayManager = checkNotNull(displayManager);
        this.mMicrophoneStatusTracker = checkNotNull(microphoneStatusTracker);
        this.mAppAssets = checkNotNull(appAssets);

        this.mLoggedOutScene = checkNotNull(loggedOutScene);
        this.mHomeScene = checkNotNull(homeScene);
        this.mMediaScene = checkNotNull(mediaScene);
        this.mAppUpdateRequiredScene = checkNotNull(appUpdateRequiredScene);
        this.mHmiLimitedDefaultScene = checkNotNull(hmiLimitedDefaultScene);
        this.mPermissionsRequiredScene = checkNotNull(permissionsRequiredScene);
        this.mHmiLimitedLoggedOutScene = checkNotNull(hmiLimitedLoggedOutScene);
        this.mHmiLimitedAppPermissionsRequiredScene = checkNotNull(hmiLimitedAppPermissionsRequiredScene);
        this.mHmiLimitedAppNotForegroundedScene = checkNotNull(hmiLimitedAppNotForegroundedScene);
        this.mActiveMediaTrackRegister = checkNotNull(activeMediaTrackRegister);

        this.mContext = checkNotNull(context);
        this.mPreferenceHelper = checkNotNull(preferenceHelper);
        this.mLocalBroadcaster = checkNotNull(localBroadcaster);
        this.doesSupportMenuNavigation = doesSupportMenuNavigation;

        this.mHandler = checkNotNull(handler);

        // Built after mHandler and the scenes are assigned; the anonymous classes capture this and
        // read those fields only when they run.
        this.mDismissMediaSceneTask = createDismissMediaSceneTask();
        this.mTimeoutMediaSceneTask = createTimeoutMediaSceneTask();
        this.mClearStatusTask = createClearAttentionStatusTask();
        this.mDisplayHomeSceneTask = createDisplayHomeSceneTask();
        this.mDisplayMediaSceneTask = createDisplayMediaSceneTask();
        this.mCheckPermissionsTask = createCheckPermissionsTask();
        this.mNavigateHomeCommandAction = createNavigateHomeCommandAction();
        this.mNavigateNowPlayingCommandAction = createNavigateNowPlayingCommandAction();

        this.mOnSignedInLogic = createOnSignedInLogic();
        this.mOnMediaStateLogic = createOnMediaStateChangeLogic();
        this.mOnPermissionsChangedLogic = createOnPermissionsGrantedLogic();
        this.mOnMicStatusChangedLogic = createOnObservedMicStatusChangeLogic();

        this.mCurrentScene = Optional.absent();
        this.mCurrentAttentionState = AlexaAttentionState.IDLE;
        this.mMediaData = Optional.absent();
        this.mHmiLevel = Optional.absent();
        this.mMenuCommands = new HashSet<>();
        this.mSubMenuCommands = new ArrayList<>();

        // Registered at construction, so a menu_wakeword change can call updateDisplay even before
        // load; that call draws nothing until a scene has been set.
        setupWakeWordEnabledListener();
    }


    // region Interface methods
    @Override
    public void alexaFinishedListening() {
        // Idle is applied after ATTENTION_STATE_TIMEOUT_IN_MS rather than at once, so a following
        // start event can cancel it.
        clearAttentionState();
    }

    @Override
    public void alexaFinishedProcessing() {
        clearAttentionState();
    }

    @Override
    public void alexaFinishedSpeaking() {
        // The clear is queued only while still SPEAKING, so a late finish-speaking callback after
        // a new listening or processing start leaves that newer state alone.
        final boolean isAlexaStillSpeaking = AlexaAttentionState.SPEAKING.equals(mCurrentAttentionState);
        if (isAlexaStillSpeaking) {
            clearAttentionState();
        }
    }

    @Override
    public void alexaStartedListening() {
        // setAttentionState cancels any queued clear before applying the new state.
        setAttentionState(AlexaAttentionState.LISTENING);
    }

    @Override
    public void alexaStartedProcessing() {
        setAttentionState(AlexaAttentionState.PROCESSING);
    }

    @Override
    public void alexaStartedSpeaking() {
        setAttentionState(AlexaAttentionState.SPEAKING);
    }

    @Override
    public void load() {
        // These values are read fresh on each call, because load is re-entered from the sign-in,
        // permission and microphone callbacks after any of them changes.
        final SharedPreferences preferences = mPreferenceHelper.getDefaultSharedPreferences(mContext);
        final boolean hasFocus = mMicrophoneStatusTracker.hasMicrophoneFocus();
        final boolean isLoggedIn = preferences.getBoolean("loginStatus", false);
        final boolean isUpdateRequired = VersionManagementUtils.isAppUpdateRequired(Constants.CURRENT_VERSION, preferences);

        // Checks run in priority order: update required, then login, then missing permissions,
        // then microphone focus. For example, a logged-in user on the permission-checking variant
        // with missing permissions and no focus gets the permissions scene, not the
        // not-foregrounded scene.
        if (isUpdateRequired) {
            loadAppUpdateRequiredScene();
        } else {
            if (isLoggedIn) {
                if (shouldShowRequiredPermissionsScene()) {
                    loadPermissionsRequiredScene();
                } else if (!hasFocus) {
                    loadAppNotForegroundedScene();
                } else {
                    // loadHomeScene sets a current scene first, so the scene-present check in
                    // isReadyForHMIInteraction passes and loadSceneForCurrentHmiLevel may then
                    // swap home for the media or HMI-limited default scene.
                    loadHomeScene();
                    loadSceneForCurrentHmiLevel();
                }
            } else {
                loadLoggedOutScene();
            }
        }

        // These subscribe calls run again on every re-entry of load, always with this as the
        // subscriber key that reset cancels.
        mAuthController.getSignedInObservable().subscribe(SdlSceneControllerImpl.this, mOnSignedInLogic);
        mAppPermissionsController.getPermissionsChangedObservable().subscribe(this, mOnPermissionsChangedLogic);
        mMicrophoneStatusTracker.getMicReadyObservable().subscribe(this, mOnMicStatusChangedLogic);
        // The update-required receiver is installed unless the current version string equals
        // either of these two literals; each install replaces the previous receiver.
        if(!(Constants.CURRENT_VERSION.equals("1.0.0.0") || Constants.CURRENT_VERSION.equals("1.0.0.0-qa"))) {
            setupUpdateRequiredReceiver();
        }
    }

    @Override
    public void loadSceneForCurrentHmiLevel() {
        // Acts only when the HMI level is known, the app is ready (logged in, no update or
        // permissions needed, microphone focus, a scene shown) and the build-variant flag is set;
        // otherwise the scene is left unchanged.
        if(mHmiLevel.isPresent() && isReadyForHMIInteraction() && BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            // With media loaded, switching to the media scene pushes the artwork once. If the
            // media scene is already showing, the artwork is pushed again only in HMI_LIMITED.
            if(mMediaData.isPresent() && mCurrentScene.isPresent()) {
                SdlDisplayFields mediaScreenFields = mMediaScene.fieldsFor(mCurrentAttentionState, mMediaData);
                if (!(mCurrentScene.get().equals(mMediaScene))) {
                    setCurrentScene(mMediaScene);
                    mDisplayManager.displayAlbumArtwork(mediaScreenFields.getImageDownloadUrl());
                } else if (HMILevel.HMI_LIMITED.equals(mHmiLevel.get())) {
                    mDisplayManager.displayAlbumArtwork(mediaScreenFields.getImageDownloadUrl());
                }
            }
            else {
                // Without media, HMI_FULL shows home and HMI_LIMITED shows the limited default;
                // NONE and BACKGROUND keep whatever scene is current.
                switch (mHmiLevel.get()) {
                    case HMI_FULL:
                        setCurrentScene(mHomeScene);
                        break;
                    case HMI_LIMITED:
                        setCurrentScene(mHmiLimitedDefaultScene);
                        break;
                    case HMI_NONE:
                    case HMI_BACKGROUND:
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void reset() {
        // Undoes the subscriptions and the receiver made by load and loadHomeScene and drops queued
        // media and attention timers. The HMI level and the preference listener are left as they
        // are.
        mAuthController.getSignedInObservable().cancelSubscription(this);
        mLocalBroadcaster.unregisterReceiver(mUpdateRequiredReceiver);
        mAppPermissionsController.getPermissionsChangedObservable().cancelSubscription(this);
        mMediaController.getMediaStateObservable().cancelSubscription(this);
        mMicrophoneStatusTracker.getMicReadyObservable().cancelSubscription(this);

        mHandler.removeCallbacks(mDismissMediaSceneTask);
        mHandler.removeCallbacks(mTimeoutMediaSceneTask);
        mHandler.removeCallbacks(mClearStatusTask);

        // With mCurrentScene absent again, the next load makes loadHomeScene reinstall menus and
        // the media subscription. mMenuCommands is cleared only locally, nothing is sent to the
        // display, and mSubMenuCommands is kept.
        mCurrentScene = Optional.absent();
        mCurrentAttentionState = AlexaAttentionState.IDLE;
        mMediaData = Optional.absent();
        mMenuCommands.clear();
    }

    @Override
    public void setHmiLevel(Optional<HMILevel> hmiLevel) {
        // An absent value is ignored, so a known level is never cleared. Storing a level does not
        // redraw; loadSceneForCurrentHmiLevel must be called to act on it.
        if (hmiLevel.isPresent()) {
            mHmiLevel = hmiLevel;
        }
    }

    @Override
    public void updateDisplay() {
        // Nothing is drawn before the first scene is set. The layout is sent before the fields,
        // and the fields are derived from the current attention state and media data.
        if (mCurrentScene.isPresent()) {
            SdlScene currentScene = mCurrentScene.get();
            SdlDisplayFields fields = currentScene.fieldsFor(mCurrentAttentionState, mMediaData);
            mDisplayManager.updateLayout(currentScene.getLayout());
            mDisplayManager.updateDisplay(fields);
        }
    }
    // endregion

    @VisibleForTesting
    void addMenuCommandForTesting(SdlMenuCommand menuCommand) {
        // Adds directly, skipping the doesSupportMenuNavigation check and the display update that
        // insertMenuCommand performs.
        mMenuCommands.add(menuCommand);
    }

    @VisibleForTesting
    SdlSceneControllerImpl(SdlRequestClient requestClient,
                           AuthController authController,
                           SdlMediaController mediaController,
                           AppPermissionsController appPermissionsController,
                           SdlDisplayManager displayManager,
                           MicrophoneStatusTracker microphoneStatusTracker,
                           SdlAppAssets appAssets,
                           SdlScene loggedOutScene,
                           SdlScene homeScene,
                           SdlScene mediaScene,
                           SdlScene appUpdateRequiredScene,
                           SdlScene hmiLimitedDefaultScene,
                           SdlScene permissionsRequiredScene,
                           SdlScene hmiLimitedLoggedOutScene,
                           SdlScene hmiLimitedAppPermissionsRequiredScene,
                           SdlScene hmiLimitedAppNotForegroundedScene,
                           ActiveMediaTrackRegister activeMediaTrackRegister,
                           Context context,
                           PreferenceHelper preferenceHelper,
                           LocalBroadcaster localBroadcaster,
                           boolean doesSupportMenuNavigation,
                           Handler handler,
                           Runnable dismissMediaSceneTask,
                           Runnable timeoutMediaSceneTask,
                           Runnable clearAttentionStatusTask,
                           Runnable displayHomeSceneTask,
                           Runnable displayMediaSceneTask,
                           Runnable checkPermissionsTask,
                           Runnable navigateHomeCommandAction,
                           Runnable navigateNowPlayingCommandAction,
                           Observable.OnObserved<Boolean> onSignedInLogic,
                           Observable.OnObserved<MediaState> onMediaStateLogic,
                           Observable.OnObserved<Boolean> onPermissionsChangedLogic,
                           Observable.OnObserved<Boolean> onMicStatusChangedLogic) {
        // Takes the tasks and observers from the caller instead of building them, so tests can
        // inject their own Runnables and callbacks; it still registers the preference listener.
        this.mCurrentScene = Optional.absent();
        this.mCurrentAttentionState = AlexaAttentionState.IDLE;
        this.mMediaData = Optional.absent();
        this.mHmiLevel = Optional.absent();
        this.mRequestClient = checkNotNull(requestClient);
        this.mAuthController = checkNotNull(authController);
        this.mMediaController = checkNotNull(mediaController);
        this.mAppPermissionsController = checkNotNull(appPermissionsController);
        this.mDisplayManager = checkNotNull(displayManager);
        this.mMicrophoneStatusTracker = checkNotNull(microphoneStatusTracker);
        this.mAppAssets = checkNotNull(appAssets);

        this.mLoggedOutScene = checkNotNull(loggedOutScene);
        this.mHomeScene = checkNotNull(homeScene);
        this.mMediaScene = checkNotNull(mediaScene);
        this.mAppUpdateRequiredScene = checkNotNull(appUpdateRequiredScene);
        this.mHmiLimitedDefaultScene = checkNotNull(hmiLimitedDefaultScene);
        this.mPermissionsRequiredScene = checkNotNull(permissionsRequiredScene);
        this.mHmiLimitedLoggedOutScene = checkNotNull(hmiLimitedLoggedOutScene);
        this.mHmiLimitedAppPermissionsRequiredScene = checkNotNull(hmiLimitedAppPermissionsRequiredScene);
        this.mHmiLimitedAppNotForegroundedScene = checkNotNull(hmiLimitedAppNotForegroundedScene);
        this.mActiveMediaTrackRegister = checkNotNull(activeMediaTrackRegister);

        this.mContext = checkNotNull(context);
        this.mPreferenceHelper = checkNotNull(preferenceHelper);
        this.mLocalBroadcaster = checkNotNull(localBroadcaster);
        this.doesSupportMenuNavigation = doesSupportMenuNavigation;

        this.mHandler = checkNotNull(handler);

        this.mDismissMediaSceneTask = checkNotNull(dismissMediaSceneTask);
        this.mTimeoutMediaSceneTask = checkNotNull(timeoutMediaSceneTask);
        this.mClearStatusTask = checkNotNull(clearAttentionStatusTask);
        this.mDisplayHomeSceneTask = checkNotNull(displayHomeSceneTask);
        this.mDisplayMediaSceneTask = checkNotNull(displayMediaSceneTask);
        this.mCheckPermissionsTask = checkNotNull(checkPermissionsTask);
        this.mNavigateHomeCommandAction = checkNotNull(navigateHomeCommandAction);
        this.mNavigateNowPlayingCommandAction = checkNotNull(navigateNowPlayingCommandAction);

        this.mOnSignedInLogic = checkNotNull(onSignedInLogic);
        this.mOnMediaStateLogic = checkNotNull(onMediaStateLogic);
        this.mOnPermissionsChangedLogic = checkNotNull(onPermissionsChangedLogic);
        this.mOnMicStatusChangedLogic = checkNotNull(onMicStatusChangedLogic);

        this.mMenuCommands = new HashSet<>();
        this.mSubMenuCommands = new ArrayList<>();

        setupWakeWordEnabledListener();
    }

    @VisibleForTesting
    AlexaAttentionState peekAtAttentionStateForTesting() {
        // These test accessors return the live field values themselves, so a test sees later
        // changes made by the controller.
        return mCurrentAttentionState;
    }

    @VisibleForTesting
    Runnable peekAtCheckPermissionsTask() {
        return mCheckPermissionsTask;
    }

    @VisibleForTesting
    Optional<SdlScene> peekAtCurrentSceneFroTesting() {
        return mCurrentScene;
    }

    @VisibleForTesting
    Runnable peekAtDismissMediaSceneTask() {
        return mDismissMediaSceneTask;
    }

    @VisibleForTesting
    Runnable peekAtDisplayHomeSceneTask() {
        return mDisplayHomeSceneTask;
    }

    @VisibleForTesting
    Runnable peekAtDisplayMediaSceneTask() {
        return mDisplayMediaSceneTask;
    }

    @VisibleForTesting
    Optional<SdlMediaData> peekAtMediaData() {
        return mMediaData;
    }

    @VisibleForTesting
    Set<SdlMenuCommand> peekAtMenuCommandsForTesting() {
        return mMenuCommands;
    }

    @VisibleForTesting
    Runnable peekAtNavigateHomeCommandAction() {
        return mNavigateHomeCommandAction;
    }

    @VisibleForTesting
    Runnable peekAtNavigateNowPlayingCommandAction() {
        return mNavigateNowPlayingCommandAction;
    }

    @VisibleForTesting
    Observable.OnObserved<MediaState> peekAtOnMediaStateChangedLogic() {
        return mOnMediaStateLogic;
    }

    @VisibleForTesting
    Observable.OnObserved<Boolean> peekAtOnPermissionsChangedLogic() { return mOnPermissionsChangedLogic; }

    @VisibleForTesting
    Observable.OnObserved<Boolean> peekAtOnSignedInLogic() {
        return mOnSignedInLogic;
    }

    @VisibleForTesting
    Runnable peekAtTimeoutMediaSceneTask() {
        return mTimeoutMediaSceneTask;
    }

    @VisibleForTesting
    void setMediaDataForTesting(Optional<SdlMediaData> mediaData) {
        // Sets the field directly, without the media-scene loading or redraw that setMediaData
        // triggers.
        mMediaData = mediaData;
    }


    // region Helpers
    private void clearAttentionState() {
        // Each call posts another copy; two finish events within one second queue two clears, and
        // the second is a no-op because didSetAttentionState redraws only on a change.
        mHandler.postDelayed(mClearStatusTask, ATTENTION_STATE_TIMEOUT_IN_MS);
    }

    private void clearMediaSceneTimers() {
        // Handler.removeCallbacks removes every queued copy of a task, so repeated NOT_PLAYING
        // posts are all cancelled here.
        mHandler.removeCallbacks(mDismissMediaSceneTask);
        mHandler.removeCallbacks(mTimeoutMediaSceneTask);
    }

    @NonNull
    private Runnable createCheckPermissionsTask() {
        return new Runnable() {
            public void run() {
                // Polls until the permissions are present. On success it turns on menu_wakeword,
                // which fires the preference listener and redraws, tells the permissions
                // controller, and stops the loop.
                if (Utilities.hasRequiredAppPermissions(mContext)) {
                    mPreferenceHelper.getDefaultSharedPreferencesEditor(mContext)
                            .putBoolean("menu_wakeword", true)
                            .apply();
                    mAppPermissionsController.appPermissionsGranted();
                    // Also removes any other queued copy, such as one posted by a second
                    // startPermissionCheckerLoop call.
                    stopPermissionsCheckerLoop();
                }
                else {
                    // Re-posts this same instance, held in mCheckPermissionsTask, so that
                    // stopPermissionsCheckerLoop can cancel it.
                    mHandler.postDelayed(mCheckPermissionsTask, PERMISSIONS_CHECK_REFRESH_INTERVAL_IN_MS);
                }
            }
        };
    }

    @NonNull
    private Runnable createClearAttentionStatusTask() {
        return new Runnable() {
            public void run() {
                // Uses didSetAttentionState rather than setAttentionState, because the latter
                // would try to remove this task while it is running.
                didSetAttentionState(AlexaAttentionState.IDLE);
            }
        };
    }

    @NonNull
    private Runnable createDismissMediaSceneTask() {
        return new Runnable() {
            public void run() {
                // Media data is cleared first, so the fallback scene below is redrawn without
                // track fields.
                unloadMediaScene();

                // On the build variant in HMI_LIMITED the limited default scene replaces media; in
                // every other case home is shown.
                if (BuildVariables.getInstance().isToyotaOrLexusVariant() && mHmiLevel.isPresent() && HMILevel.HMI_LIMITED.equals(mHmiLevel.get())) {
                    setCurrentScene(mHmiLimitedDefaultScene);
                } else {
                    setCurrentScene(mHomeScene);
                }
            }
        };
    }

    @NonNull
    private Runnable createDisplayHomeSceneTask() {
        return new Runnable() {
            public void run() {
                setCurrentScene(mHomeScene);
            }
        };
    }

    @NonNull
    private Runnable createDisplayMediaSceneTask() {
        return new Runnable() {
            public void run() {
                setCurrentScene(mMediaScene);
            }
        };
    }

    @NonNull
    private Runnable createNavigateHomeCommandAction() {
        return new Runnable() {
            public void run() {
                setCurrentScene(mHomeScene);
            }
        };
    }

    private SdlMenuCommand createNavigateHomeMenuCommand(Optional<Integer> position) {
        // The label comes from the home-label resource; running the command switches to the home
        // scene through mNavigateHomeCommandAction.
        return new SdlMenuCommand(SdlNotificationId.NAVIGATE_TO_HOME,
                Utilities.getStringResource(mContext, mAppAssets.getHomeLabelResourceId()), position, mNavigateHomeCommandAction);
    }

    @NonNull
    private Runnable createNavigateNowPlayingCommandAction() {
        return new Runnable() {
            public void run() {
                setCurrentScene(mMediaScene);
            }
        };
    }


    private SdlMenuCommand createNavigateNowPlayingMenuCommand(Optional<Integer> position) {
        return new SdlMenuCommand(SdlNotificationId.NAVIGATE_TO_MEDIA,
                Utilities.getStringResource(mContext, mAppAssets.getNowPlayingLabelResourceId()), position, mNavigateNowPlayingCommandAction);
    }

    @NonNull
    private Observable.OnObserved<MediaState> createOnMediaStateChangeLogic() {
        return new Observable.OnObserved<MediaState>() {
            public void notifyOf(MediaState mediaState) {
                // PLAYING and PAUSED read the audio item id with Optional.get, so those states are
                // expected to carry an id.
                MediaState.PlaybackState mediaPlaybackState = mediaState.getPlaybackState();
                Optional<String> optionalAudioItemId = mediaState.getAudioItemId();

                switch (mediaPlaybackState) {
                    case PLAYING:
                        final String playBackItemId = optionalAudioItemId.get();
                        // States for an item the register does not consider active are ignored, so
                        // a stale update for another track cannot overwrite the shown media.
                        if(mActiveMediaTrackRegister.isAudioItemActive(playBackItemId)) {
                            final Optional<ActiveMediaTrackRegister.ActiveMediaTrackInfo> activeTrackInfo = mActiveMediaTrackRegister.getActiveTrackInfo();
                            final Optional<SdlMediaData> playBackSdlMediaData = extractMediaData(activeTrackInfo);
                            final Optional<Long> playbackTrackDurationInMs = extractTrackDurationInMs(playBackSdlMediaData);
                            final List<MediaPlaybackControlNames> playbackControlNames = extractPlaybackControllerNames(playBackSdlMediaData);
                            // Falls back to PLAYBACK_POSITION_ZERO_IN_MS when there is no track
                            // info or no position.
                            final long playBackPosition = extractPlaybackPositionInMs(activeTrackInfo);

                            mRequestClient.startMediaClock(playBackPosition, playbackTrackDurationInMs);

                            // Cancels a pending dismissal, so playback that resumes within the 10
                            // s window keeps the media scene.
                            clearMediaSceneTimers();
                            updateDisplayControls(playbackControlNames);
                            // Applied last: the first track of a session loads the media scene and
                            // its menus, while later tracks only redraw.
                            setMediaData(playBackSdlMediaData);
                        }
                        break;
                    case NOT_PLAYING:
                        // Only the build variant pauses the clock here; PAUSED pauses it in every
                        // build.
                        if(BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                            mRequestClient.pauseMediaClock();
                        }
                        // Dismissal is scheduled only while media is shown; a NOT_PLAYING state
                        // with no media shown changes no scene.
                        if (mMediaData.isPresent()) {
                            mHandler.postDelayed(mDismissMediaSceneTask, DISMISS_MEDIA_DELAY_IN_MS);
                        }
                        break;
                    case PAUSED:
                        mRequestClient.pauseMediaClock();
                        // Cancelling the timers keeps a paused track on screen with no dismissal
                        // pending until a NOT_PLAYING state arrives.
                        clearMediaSceneTimers();

                        final String pausedItemId = optionalAudioItemId.get();
                        if (mActiveMediaTrackRegister.isAudioItemActive(pausedItemId)) {
                            final Optional<SdlMediaData> pausedMediaData = extractMediaData(mActiveMediaTrackRegister.getActiveTrackInfo());
                            setMediaData(pausedMediaData);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }


    @NonNull
    private Observable.OnObserved<Boolean> createOnObservedMicStatusChangeLogic() {
        return new Observable.OnObserved<Boolean>() {
            public void notifyOf(Boolean hasFocus) {
                // Gaining focus re-runs the full load; losing focus changes nothing here, and the
                // next load picks the not-foregrounded scene.
                if (hasFocus) {
                    load();
                }
            }
        };
    }

    @NonNull
    private Observable.OnObserved<Boolean> createOnPermissionsGrantedLogic() {
        return new Observable.OnObserved<Boolean>() {
            public void notifyOf(Boolean hasPermissions) {
                // Permission changes are ignored outside the build variant. A grant re-runs load;
                // a revoke tears down home and shows the permissions scene, which starts polling.
                if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
                    return;
                }
                if (hasPermissions) {
                    load();
                } else {
                    unloadHomeScene();
                    loadPermissionsRequiredScene();
                }
            }
        };
    }

    @NonNull
    private Observable.OnObserved<Boolean> createOnSignedInLogic() {
        return new Observable.OnObserved<Boolean>() {
            public void notifyOf(Boolean loggedIn) {
                // Sign-in re-runs the whole load decision; sign-out tears down home menus and
                // media before showing the logged-out scene.
                if (loggedIn) {
                    load();
                } else {
                    unloadHomeScene();

                    loadLoggedOutScene();
                }
            }
        };
    }

    @NonNull
    private SdlMenuCommand createThingsToTryMenuCommand(Optional<Integer> position) {
        // The command's own action is an empty Runnable; it serves as the parent passed to
        // setSubMenuCommand and removeSubMenuCommands.
        return new SdlMenuCommand(SdlNotificationId.NAVIGATE_TO_THINGS_TO_TRY,
                Utilities.getStringResource(mContext, mAppAssets.getThingsToTryLabelResourceId()), position,
                new Runnable() {
                    @Override
                    public void run(){}
                }
        );
    }

    @NonNull
    private Runnable createThingsToTryScrollableMessage(String category) {
        // The message is built once, when the sub-menu is built, and not again each time the entry
        // is selected.
        final String message = getThingsToTryScrollableMessage(category);

        return new Runnable() {
            @Override
            public void run() {
                // Shows the message with a single small push-to-talk soft button.
                ArrayList<SdlSoftButtonType> softButtons = new ArrayList<>();
                softButtons.add(SdlSoftButtonType.PTT_BUTTON_SMALL);
                mDisplayManager.setScrollableMessage(message, softButtons);
            }
        };
    }

    @NonNull
    private Runnable createTimeoutMediaSceneTask() {
        return new Runnable() {
            public void run() {
                // Unlike the dismiss task, this always returns to home whatever the HMI level.
                unloadMediaScene();
                setCurrentScene(mHomeScene);
            }
        };
    }

    private void didSetAttentionState(AlexaAttentionState attentionState) {
        AlexaAttentionState previousAttentionState = mCurrentAttentionState;
        mCurrentAttentionState = attentionState;
        // Redraws only on a real change; repeating the same state does not resend the display.
        if (attentionState != previousAttentionState) {
            updateDisplay();
        }
    }

    private static Optional<SdlMediaData> extractMediaData(Optional<ActiveMediaTrackRegister.ActiveMediaTrackInfo> optionalCurrentTrackTrackInfo) {
        if (optionalCurrentTrackTrackInfo.isPresent()) {
            final ActiveMediaTrackRegister.ActiveMediaTrackInfo currentTrackInfo = optionalCurrentTrackTrackInfo.get();
            // The track info's media data is returned as is and may itself be absent.
            return currentTrackInfo.mediaData();
        }

        return Optional.absent();
    }

    private List<MediaPlaybackControlNames> extractPlaybackControllerNames(Optional<SdlMediaData> sdlMediaData) {
        if (sdlMediaData.isPresent()) {
            // With no media data the list is empty, so showPlaybackControls receives no controls.
            return sdlMediaData.get().getPlaybackControls();
        }

        return Collections.emptyList();
    }

    private static long extractPlaybackPositionInMs(Optional<ActiveMediaTrackRegister.ActiveMediaTrackInfo> optionalCurrentTrackTrackInfo) {
        long playBackPosition = PLAYBACK_POSITION_ZERO_IN_MS;
        if(optionalCurrentTrackTrackInfo.isPresent()) {
            final ActiveMediaTrackRegister.ActiveMediaTrackInfo currentTrackInfo = optionalCurrentTrackTrackInfo.get();
            final Optional<Long> optionalPlaybackPosition = currentTrackInfo.currentPlaybackPosition();

            if (optionalPlaybackPosition.isPresent()) {
                playBackPosition = optionalPlaybackPosition.get();
            }
        }
        return playBackPosition;
    }

    private static Optional<Long> extractTrackDurationInMs(Optional<SdlMediaData> sdlMediaData) {
        if (sdlMediaData.isPresent()) {
            return sdlMediaData.get().getDurationInMs();
        }

        return Optional.absent();
    }

    private String getThingsToTryScrollableMessage(String category) {
        String thingsToTryScrollableMessage = category;
        // A null or empty category is returned unchanged. Otherwise the result is the category, a
        // blank line, then each entry on its own line with a leading space.
        if (category != null && !category.isEmpty()) {
            Resources resources = mContext.getResources();
            StringBuilder sb = new StringBuilder();
            sb.append(category).append(LINE_FEED).append(LINE_FEED);

            // Builds the resource key: for example "Rock/Pop" lower-cases to "rock/pop", becomes
            // "rock_pop", and looks up the array "rock_pop_things_to_try". If no such array
            // exists, getIdentifier returns 0 and getStringArray throws
            // Resources.NotFoundException.
            String key = category.toLowerCase().replace(' ', '_').replace('/', '_').replace("\'", "");
            int arrayIdentifier = resources.getIdentifier(key + THINGS_TO_TRY_TRAILING_STRING, ARRAY_STRING, mContext.getPackageName());
            String[] fixedThingsToTry = resources.getStringArray(arrayIdentifier);

            for (String thingToTry : fixedThingsToTry) {
                sb.append(" ").append(thingToTry).append(LINE_FEED);
            }
            thingsToTryScrollableMessage = sb.toString();
        }
        return thingsToTryScrollableMessage;
    }

    private void insertMenuCommand(SdlMenuCommand menuCommand) {
        if (doesSupportMenuNavigation) {
            // The contains check skips duplicates, so the full set is resent only when it actually
            // changes.
            if (!mMenuCommands.contains(menuCommand)) {
                mMenuCommands.add(menuCommand);
                mDisplayManager.setMenuCommands(mMenuCommands);
            }
        }
    }

    private void insertThingsToTrySubMenu(SdlMenuCommand menuCommand) {
        // The list is cleared and rebuilt on every call, so it always matches the category array
        // just read.
        mSubMenuCommands.clear();
        Resources resources = mContext.getResources();
        String[] thingsToTryCategories = resources.getStringArray(mAppAssets.getThingsToTryCategoriesArrayResourceId());

        for(String category: thingsToTryCategories)
        {
            // Each entry's id is SdlNotificationId.valueOf of the upper-cased, underscored
            // category, so "Rock/Pop" needs a ROCK_POP constant; Enum.valueOf throws
            // IllegalArgumentException when none exists.
            SdlMenuCommand command = new SdlMenuCommand(
                    SdlNotificationId.valueOf(category.toUpperCase().replace(" ", "_").replace("/", "_").replace("\'", "")),
                    category, UNSPECIFIED, createThingsToTryScrollableMessage(category));
            mSubMenuCommands.add(command);
        }

        // Sent whether or not doesSupportMenuNavigation is set.
        mDisplayManager.setSubMenuCommand(menuCommand, mSubMenuCommands);

    }

    private boolean isReadyForHMIInteraction() {
        final SharedPreferences defaultSharedPreferences = mPreferenceHelper.getDefaultSharedPreferences(mContext);
        final boolean loggedIn = defaultSharedPreferences.getBoolean("loginStatus", false);
        final boolean requiresUpdate = VersionManagementUtils.isAppUpdateRequired(Constants.CURRENT_VERSION, defaultSharedPreferences);
        final boolean requiresPermissions = shouldShowRequiredPermissionsScene();
        final boolean hasFocus = mMicrophoneStatusTracker.hasMicrophoneFocus();

        // The same conditions load checks, plus a scene already shown; loadSceneForCurrentHmiLevel
        // acts only when this is true.
        return loggedIn && !requiresUpdate && !requiresPermissions && hasFocus && mCurrentScene.isPresent();
    }

    private void loadAppNotForegroundedScene() {
        // HMI_LIMITED gets its own scene; an unknown or other level falls back to home.
        if(mHmiLevel.isPresent() && mHmiLevel.get().equals(HMILevel.HMI_LIMITED)) {
            setCurrentScene(mHmiLimitedAppNotForegroundedScene);
        } else {
            setCurrentScene(mHomeScene);
        }
    }

    private void loadAppUpdateRequiredScene() {
        setCurrentScene(mAppUpdateRequiredScene);
    }

    private void loadHomeScene() {
        // Runs only when home is not already showing, so a repeated load while on home does not
        // resend menus or subscribe again.
        if ((!mCurrentScene.isPresent()) || (!mCurrentScene.get().equals(mHomeScene))) {
            setCurrentScene(mHomeScene);

            // Restores the full control set, places Home at slot 0 and the things-to-try sub-menu
            // at slot 1, then starts the media subscription.
            mDisplayManager.showPlaybackControls(PLAYBACK_CONTROLS_FULL_SET);
            insertMenuCommand(createNavigateHomeMenuCommand(FIRST));
            insertThingsToTrySubMenu(createThingsToTryMenuCommand(SECOND));
            subscribeMedia();
        }
    }

    private void loadLoggedOutScene() {
        if(mHmiLevel.isPresent() && mHmiLevel.get().equals(HMILevel.HMI_LIMITED)) {
            setCurrentScene(mHmiLimitedLoggedOutScene);
        } else {
            setCurrentScene(mLoggedOutScene);
        }
    }

    private void loadMediaScene() {
        // The scene switches at once; the menu is rebuilt once the asynchronous sub-menu removal
        // finishes, with now-playing at slot 1 and things-to-try re-added at slot 2.
        setCurrentScene(mMediaScene);

        final SdlMenuCommand thingsToTryCommand = createThingsToTryMenuCommand(THIRD);
        ListenableFuture<Void> removeThingsToTryCommandFuture = removeThingsToTrySubMenu(thingsToTryCommand);
        Futures.addCallback(removeThingsToTryCommandFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void result) {
                insertMenuCommand(createNavigateNowPlayingMenuCommand(SECOND));
                insertThingsToTrySubMenu(thingsToTryCommand);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed removal rebuilds the menu the same way as a success, so the media menus
                // are installed in either outcome.
                insertMenuCommand(createNavigateNowPlayingMenuCommand(SECOND));
                insertThingsToTrySubMenu(thingsToTryCommand);
            }
        });
    }

    private void loadPermissionsRequiredScene() {
        if(mHmiLevel.isPresent() && mHmiLevel.get().equals(HMILevel.HMI_LIMITED)) {
            setCurrentScene(mHmiLimitedAppPermissionsRequiredScene);
        } else {
            setCurrentScene(mPermissionsRequiredScene);
        }
        // Polling is started after the scene is set because setCurrentScene stops the loop for any
        // scene other than mPermissionsRequiredScene, including the HMI-limited permissions scene,
        // which would otherwise cancel it in that branch.
        startPermissionCheckerLoop();
    }

    private void removeMenuCommand(SdlMenuCommand menuCommand) {
        if (doesSupportMenuNavigation) {
            // Removal is by equality with a freshly built command, and the set is resent to the
            // display only when an entry was actually found.
            if (mMenuCommands.contains(menuCommand)) {
                mMenuCommands.remove(menuCommand);
                mDisplayManager.setMenuCommands(mMenuCommands);
            }
        }
    }

    private ListenableFuture<Void> removeThingsToTrySubMenu(SdlMenuCommand menuCommand) {
        // Passes the current sub-menu entries so the display manager knows which children to
        // remove; the returned future completes when it is done.
        return mDisplayManager.removeSubMenuCommands(menuCommand, mSubMenuCommands);
    }

    private void setAttentionState(AlexaAttentionState attentionState) {
        // Cancelling first stops a clear queued by an earlier finish event from resetting this new
        // state a second later.
        mHandler.removeCallbacks(mClearStatusTask);

        didSetAttentionState(attentionState);
    }

    private void setCurrentScene(SdlScene scene) {
        // Any scene other than mPermissionsRequiredScene stops the permission polling loop.
        if (scene != mPermissionsRequiredScene) {
            stopPermissionsCheckerLoop();
        }

        Optional<SdlScene> previousScene = mCurrentScene;
        mCurrentScene = Optional.of(scene);

        // Optional equality uses the scene's equals; setting the same scene again neither redraws
        // nor calls onLoad. The redraw comes before onLoad.
        if (!(mCurrentScene.equals(previousScene))) {
            updateDisplay();
            mCurrentScene.get().onLoad();
        }
    }

    private void setMediaData(Optional<SdlMediaData> newMediaData) {
        final Optional<SdlMediaData> oldMediaData = mMediaData;
        mMediaData = newMediaData;

        // An absent-to-present change loads the media scene, a present-to-present change redraws,
        // and a change to absent only stores the value; the caller then sets the next scene, whose
        // setCurrentScene redraws.
        if (newMediaData.isPresent()) {
            if (oldMediaData.isPresent()) {
                updateDisplay();
            } else {
                loadMediaScene();
            }
        }
    }

    private void setupUpdateRequiredReceiver() {
        // Unregistering the previous receiver first keeps only one registered across repeated load
        // calls.
        mLocalBroadcaster.unregisterReceiver(mUpdateRequiredReceiver);
        mUpdateRequiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On the broadcast, home menus and media are torn down before the update-required
                // scene is shown.
                unloadHomeScene();
                loadAppUpdateRequiredScene();
            }
        };

        final IntentFilter intentFilter = new IntentFilter("appUpdateRequired");
        mLocalBroadcaster.registerReceiver(mUpdateRequiredReceiver, intentFilter);
    }

    private void setupWakeWordEnabledListener() {
        mWakeWordEnabledListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the wake-word key triggers a redraw; other preference changes are ignored.
                if (key.equals("menu_wakeword")) {
                    updateDisplay();
                }
            }
        };
        mPreferenceHelper.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(mWakeWordEnabledListener);
    }

    private Boolean shouldShowRequiredPermissionsScene() {
        // True only when permissions are missing on the build variant, so other builds never show
        // a permissions scene.
        return !Utilities.hasRequiredAppPermissions(mContext) &&
                BuildVariables.getInstance().isToyotaOrLexusVariant();
    }
    private void startPermissionCheckerLoop() {
        // Posting without a delay runs the first check promptly, and the task then re-posts itself
        // every PERMISSIONS_CHECK_REFRESH_INTERVAL_IN_MS.
        mHandler.post(mCheckPermissionsTask);
    }

    private void stopPermissionsCheckerLoop() {
        mHandler.removeCallbacks(mCheckPermissionsTask);
    }

    private void subscribeMedia() {
        // Subscribed by loadHomeScene and cancelled by unloadHomeScene and reset.
        mMediaController.getMediaStateObservable().subscribe(this, mOnMediaStateLogic);
    }

    private void unloadHomeScene() {
        // Media updates are stopped first, so no new track can reload the media scene during
        // teardown. The Home command is then removed, and media is unloaded after the asynchronous
        // sub-menu removal, whether it succeeds or fails.
        mMediaController.getMediaStateObservable().cancelSubscription(this);
        removeMenuCommand(createNavigateHomeMenuCommand(UNSPECIFIED));
        ListenableFuture<Void> removeThingsToTryCommandFuture =
                removeThingsToTrySubMenu(createThingsToTryMenuCommand(UNSPECIFIED));
        Futures.addCallback(removeThingsToTryCommandFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void result) {
                if (mMediaData.isPresent()) {
                    unloadMediaScene();
                }
            }
            @Override
            public void onFailure(Throwable t) {
                if (mMediaData.isPresent()) {
                    unloadMediaScene();
                }
            }
        });
    }

    private void unloadMediaScene() {
        // Cancels pending dismissal, drops the Now Playing menu entry, and clears media data so
        // the next track reloads the media scene.
        clearMediaSceneTimers();
        removeMenuCommand(createNavigateNowPlayingMenuCommand(UNSPECIFIED));
        setMediaData(Optional.absent());
    }

    private void updateDisplayControls(List<MediaPlaybackControlNames> availableControls) {
        // Passed straight through, so an empty list leaves the display with no playback controls.
        mDisplayManager.showPlaybackControls(availableControls);
    }
    // endregion
}
