/*
 * Builds the app's object graph once in onCreate: the build variables come first, then the shared
 * controllers, the head-unit connection, the scene and UX controllers, the application manager and
 * last the navigation wiring. The connection and the application manager refer to each other, so
 * the manager is built with the connection and then set on it as its notification listener. The
 * activity lifecycle is fed into the ApplicationStateTracker singleton, and its listeners (the
 * application manager, the lock-screen status singleton, the navigation controller and the
 * app-based navigation provider) are added only after the objects they name exist. A background
 * access-token refresh reads the stored login flag and writes the new token back to the same
 * default preferences.
 */
package com.amazon.alexa.sdl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amazon.alexa.sdl.amazonalexaauto.AppPermissionsController;
import com.amazon.alexa.sdl.amazonalexaauto.MicrophoneStatusTracker;
import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AlexaAttentionStateListener;
import com.amazon.alexa.sdl.appstate.ActionableBroadcastReceiver;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.appstate.DeviceLockScreenStatusChecker;
import com.amazon.alexa.sdl.auth.AuthController;
import com.amazon.alexa.sdl.auth.LoginTokenRefresher;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.sdl.connection.SdlConnection;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.lockscreen.LockScreenStatusController;
import com.amazon.alexa.sdl.lockscreen.SdlLockScreenStatusController;
import com.amazon.alexa.sdl.media.ActiveMediaTrackRegister;
import com.amazon.alexa.sdl.media.SdlMediaController;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.navigation.NavigationControllerImpl;
import com.amazon.alexa.sdl.navigation.NavigationIntentCache;
import com.amazon.alexa.sdl.navigation.NavigationUserNotifierImpl;
import com.amazon.alexa.sdl.navigation.provider.AlexaSpeechFinishedLocalBroadcastReceiver;
import com.amazon.alexa.sdl.navigation.provider.AppBasedNavigationProvider;
import com.amazon.alexa.sdl.navigation.provider.NavigationProvider;
import com.amazon.alexa.sdl.navigation.provider.NoNavigationAppPromptOnCompletionListener;
import com.amazon.alexa.sdl.navigation.provider.SdlNavigationProvider;
import com.amazon.alexa.sdl.permissions.LocationPermissionObserverFactory;
import com.amazon.alexa.sdl.permissions.SdlPermissionControllerImpl;
import com.amazon.alexa.sdl.scene.AppPermissionsRequiredScene;
import com.amazon.alexa.sdl.scene.AppUpdateRequiredScene;
import com.amazon.alexa.sdl.scene.HMILimitedAppNotForegroundedScene;
import com.amazon.alexa.sdl.scene.HMILimitedDefaultScene;
import com.amazon.alexa.sdl.scene.HmiLimitedAppPermissionsRequiredScene;
import com.amazon.alexa.sdl.scene.HmiLimitedLoggedOutScene;
import com.amazon.alexa.sdl.scene.HomeScene;
import com.amazon.alexa.sdl.scene.LoggedOutScene;
import com.amazon.alexa.sdl.scene.MediaScene;
import com.amazon.alexa.sdl.scene.SdlSceneControllerFactory;
import com.amazon.alexa.sdl.scene.SdlSceneControllerFactoryImpl;
import com.amazon.alexa.sdl.utils.MediaPlayerProvider;
import com.amazon.alexa.sdl.vox.SdlSynthesizeSpeechListener;
import com.amazon.alexa.sdl.vox.comms.PhoneStateAwareHmiStateManager;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.google.common.collect.ImmutableList;
import com.lexus.lexusalexa.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The application: builds the app's object graph once per process, feeds the app state from the
 * activities' lifecycles and hands the shared objects to the services, screens and scenes.
 * Subclasses fill in the build variables, the head-unit assets and the log capture.
 */
public abstract class AlexaSdlApplication extends Application {
    private static final String TAG = AlexaSdlApplication.class.getSimpleName();

    /**
     * 50 minutes, that is 3,000,000 ms, passed to the LoginTokenRefresher as the period between
     * calls to attemptRefreshAuthToken.
     */
    private static final long TOKEN_REFRESH_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(50);

    /**
     * Each field is assigned once, in createObjectGraph or createNavigation during onCreate, and
     * never replaced, so the getters below return null only if they are called before onCreate has
     * run.
     */
    private SdlAppConfig mSdlAppConfig;
    private SdlAppAssets mSdlAppAssets;
    private PreferenceHelper mPreferenceHelper;
    private LocalBroadcaster mLocalBroadcaster;
    private ConnectionController mConnectionController;
    private AlexaAttentionStateListener mAttentionStateListener;
    private MicrophoneStatusTracker mMicrophoneStatusTracker;
    private AuthController mAuthController;
    private LoginTokenRefresher mLoginTokenRefresher;
    private AppPermissionsController mAppPermissionsController;
    private ButtonPressedState mButtonPressedState;
    private SdlConnection mSdlConnection;
    private SdlLifecycleController mLifecycleController;
    private SdlMediaController mMediaController;
    private MicrophoneControllerFactory mMicrophoneControllerFactory;
    private PhoneStateAwareHmiStateManager mPhoneStateManager;
    private SdlApplicationManager mApplicationManager;
    private NavigationControllerImpl mNavigationController;

    /**
     * Fills {@link BuildVariables}. Runs first in {@link #onCreate()}, before anything reads
     * BuildVariables or common.Constants.
     */
    public abstract void createBuildVariables();

    /**
     * @return the texts, sounds and images the app uses on the head unit
     */
    public abstract SdlAppAssets getSdlAppAssets();

    /**
     * Starts capturing the log to a file.
     *
     * @return whether capture runs
     */
    public abstract boolean initializeLogCatCaptor();

    /** Stops capturing the log. */
    public abstract void terminateLogCatCaptor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before createObjectGraph, because the scene controller factory is handed
        // BuildVariables.getInstance() while the graph is built.
        createBuildVariables();
        // The graph must exist before the state-tracker listeners are added below; otherwise
        // mApplicationManager and mNavigationController would still be null when they are
        // registered.
        createObjectGraph();

        ApplicationStateTracker stateTracker = ApplicationStateTracker.getInstance();
        // Registered after the graph, so lifecycle callbacks that arrive later find the tracker's
        // listeners and mLocalBroadcaster already in place.
        registerActivityLifecycleCallbacks(new ActivityStateFeeder(stateTracker));
        stateTracker.addListener(mApplicationManager);
        stateTracker.addListener(SdlLockScreenStatusController.getInstance());
        stateTracker.addListener(mNavigationController);
    }

    private void createObjectGraph() {
        Context context = this;
        // The assets are read first because nearly every scene, the UX controller and the
        // application manager take them in their constructors.
        mSdlAppAssets = getSdlAppAssets();
        mSdlAppConfig = createSdlAppConfig();
        mPreferenceHelper = new PreferenceHelper();
        mLocalBroadcaster = new LocalBroadcaster(context);
        // Preferences are read once here only to seed the sign-in state; attemptRefreshAuthToken
        // reads them again on each call.
        SharedPreferences prefs = mPreferenceHelper.getDefaultSharedPreferences(context);

        mConnectionController = new ConnectionController();
        mAttentionStateListener = new AlexaAttentionStateListener();
        // The microphone tracker shares the single ConnectionController that
        // getConnectionController returns.
        mMicrophoneStatusTracker = new MicrophoneStatusTracker(mConnectionController);
        // The sign-in state starts from the persisted LOGIN_STATUS flag, and false when the key
        // has never been written, such as on a fresh install.
        mAuthController = new AuthController(prefs.getBoolean(Constants.LOGIN_STATUS, false));
        // Each period the refresher runs attemptRefreshAuthToken, which returns at once when the
        // user is signed out.
        mLoginTokenRefresher = new LoginTokenRefresher(new Runnable() {
            @Override
            public void run() {
                attemptRefreshAuthToken();
            }
        }, TOKEN_REFRESH_PERIOD_MILLIS);
        mAppPermissionsController = new AppPermissionsController(context);
        mButtonPressedState = new ButtonPressedState();

        // The connection is the request client of every SDL part and delivers the head unit's
        // notifications to the application manager, which is set on it below.
        // Menu commands register their actions here; the application manager runs them.
        CommandActionRegistry commandActionRegistry = new CommandActionRegistry();
        // The same registry instance is handed to the application manager below, so the actions
        // registered there are the ones the connection's command notifications reach.
        mSdlConnection = new SdlConnection(commandActionRegistry);
        mLifecycleController = new SdlLifecycleController();
        mMediaController = new SdlMediaController();
        mMicrophoneControllerFactory = new MicrophoneControllerFactory(mSdlConnection);
        // One RegistrationDataCache singleton is shared by the UX controller and the application
        // manager.
        RegistrationDataCache registrationDataCache = RegistrationDataCache.getInstance();
        // A single image factory is shared by the UX controller and the application manager.
        SdlImageFactory imageFactory = new SdlImageFactory();
        // Handler on the main looper, shared by the scene controller factory and the location
        // permission observer factory, so the work they post runs on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // The display manager gets its own image LRU cache, backed by a new OkHttpClient made
        // here.
        SdlDisplayManager displayManager = new SdlDisplayManagerImpl(
                mSdlConnection, mLifecycleController, new SdlImageLruCache(new OkHttpClient()));
        // Every scene is built once here and owned by the factory; the not-foregrounded scene is
        // the only one built without the assets.
        SdlSceneControllerFactory sceneControllerFactory = new SdlSceneControllerFactoryImpl(
                mSdlConnection,
                mAuthController,
                mMediaController,
                mAppPermissionsController,
                displayManager,
                mMicrophoneStatusTracker,
                mSdlAppAssets,
                new HomeScene(mSdlAppAssets, context, mPreferenceHelper),
                new LoggedOutScene(mSdlAppAssets, context),
                new MediaScene(mSdlAppAssets, context, mPreferenceHelper),
                new AppUpdateRequiredScene(mSdlAppAssets, context),
                new HMILimitedDefaultScene(mSdlAppAssets, context),
                new AppPermissionsRequiredScene(mSdlAppAssets, context),
                new HmiLimitedLoggedOutScene(mSdlAppAssets, context),
                new HmiLimitedAppPermissionsRequiredScene(mSdlAppAssets, context),
                new HMILimitedAppNotForegroundedScene(context),
                ActiveMediaTrackRegister.getInstance(),
                context,
                mainHandler,
                mPreferenceHelper,
                mLocalBroadcaster,
                BuildVariables.getInstance());
        // The UX controller reaches the scenes only through the factory built above.
        SdlUxController uxController = new SdlUxControllerImpl(
                mSdlConnection,
                registrationDataCache,
                mLifecycleController,
                mSdlAppAssets,
                sceneControllerFactory,
                context,
                new MediaPlayerProvider(),
                imageFactory);

        // Built before the application manager, which takes it together with the system
        // TelephonyManager.
        mPhoneStateManager = new PhoneStateAwareHmiStateManager();
        mApplicationManager = new SdlApplicationManager(
                mSdlAppAssets,
                new SdlPermissionControllerImpl(),
                commandActionRegistry,
                mMediaController,
                mLifecycleController,
                uxController,
                mMicrophoneControllerFactory,
                mMicrophoneStatusTracker,
                registrationDataCache,
                new LocationPermissionObserverFactory(SdlGpsDataCache.getInstance(), mainHandler),
                mSdlConnection,
                new SdlInteractionManager(mSdlConnection),
                context,
                mButtonPressedState,
                new DcmMetricsHelper(context),
                MediaPlayer.create(context, R.raw.alexa_request_failed_tone),
                mAuthController,
                mLocalBroadcaster,
                mPreferenceHelper,
                mAttentionStateListener,
                imageFactory,
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE),
                mPhoneStateManager);
        // This can only be set now: the manager needs the connection in its constructor, so the
        // connection is created first and learns its listener afterwards.
        mSdlConnection.setSdlNotificationListener(mApplicationManager);

        // Runs last because the navigation notifier and the SDL navigation provider both take
        // mApplicationManager, which must already be built.
        createNavigation(context);
    }

    private void createNavigation(Context context) {
        // The user notifier goes through the application manager, and the controller sends its
        // requests over the same connection.
        mNavigationController = new NavigationControllerImpl(
                new NavigationUserNotifierImpl(context, mApplicationManager), context, mSdlConnection);
        AppBasedNavigationProvider appBasedNavigationProvider = new AppBasedNavigationProvider(
                context,
                new DeviceLockScreenStatusChecker(context),
                new ActionableBroadcastReceiver(),
                NavigationIntentCache.getInstance(),
                ApplicationStateTracker.getInstance());
        // The app-based provider listens to the same tracker singleton that onCreate feeds from
        // the activity lifecycle.
        ApplicationStateTracker.getInstance().addListener(appBasedNavigationProvider);
        // The list keeps this order: the SDL provider first and the app-based provider second.
        mNavigationController.setNavigationProviders(ImmutableList.<NavigationProvider>of(
                new SdlNavigationProvider(mApplicationManager, context),
                appBasedNavigationProvider));

        // Tells the user that no map app is set once the assistant has finished speaking.
        MediaPlayer noNavigationAppPrompt = MediaPlayer.create(context, R.raw.no_nav_app_en_us);
        // When the prompt finishes playing, the completion listener is handed the app-based
        // provider.
        noNavigationAppPrompt.setOnCompletionListener(
                new NoNavigationAppPromptOnCompletionListener(appBasedNavigationProvider));
        // The receiver holds both the prompt and the app-based provider and receives only intents
        // with the speech-synthesis status action.
        mLocalBroadcaster.registerReceiver(
                new AlexaSpeechFinishedLocalBroadcastReceiver(noNavigationAppPrompt,
                        appBasedNavigationProvider),
                new IntentFilter(SdlSynthesizeSpeechListener.SPEECH_SYNTHESIS_STATUS_ACTION));
    }

    /** The head unit's TCP address and port are the voice client's settings (this machine). */
    private SdlAppConfig createSdlAppConfig() {
        // The name and id are passed as string resource ids rather than resolved strings.
        return new SdlAppConfig(R.string.sdl_app_name, R.string.sdl_app_id,
                new SdlAppConfig.RemoteAppConfig(com.amazon.alexa.sdl.vox.Constants.TCP_IP_ADDRESS,
                        com.amazon.alexa.sdl.vox.Constants.TCP_PORT));
    }

    /**
     * Asks the sign-in service for a fresh access token and stores it, if the user is signed in.
     */
    public void attemptRefreshAuthToken() {
        // Held as final so the asynchronous token callback can write the new token to the same
        // preferences.
        final SharedPreferences prefs = mPreferenceHelper.getDefaultSharedPreferences(this);
        // A missing key counts as signed out, so no token request is made until the login flag has
        // been stored as true.
        if (!prefs.getBoolean(Constants.LOGIN_STATUS, false)) {
            return;
        }
        // getToken answers asynchronously through the listener, so this method returns before any
        // token is stored.
        AuthorizationManager.getToken(this, Constants.ALEXA_ALL,
                new Listener<AuthorizeResult, AuthError>() {
                    @Override
                    public void onSuccess(AuthorizeResult result) {
                        // A result without a token writes nothing, so the previously stored token
                        // stays in place.
                        if (result.getAccessToken() != null) {
                            // apply() queues the write to disk without waiting for it, so later
                            // readers see the new value in memory straight away.
                            prefs.edit().putString(
                                    com.amazon.alexa.sdl.vox.Constants.ACCESS_TOKEN_PREFERENCE,
                                    result.getAccessToken()).apply();
                        }
                    }

                    // On error nothing is written, and the stored token stays as it was until the
                    // next periodic attempt.
                    @Override
                    public void onError(AuthError error) {
                    }
                });
    }

    /** @return the head-unit registration settings */
    public SdlAppConfig getSdlAppConfig() {
        return mSdlAppConfig;
    }

    /** @return the connection to the head unit */
    public SdlConnection getSdlConnection() {
        return mSdlConnection;
    }

    /** @return the manager of the app on the head unit */
    public SdlApplicationManager getApplicationManager() {
        return mApplicationManager;
    }

    /** @return the tracker of the microphone's readiness */
    public MicrophoneStatusTracker getMicrophoneStatusTracker() {
        return mMicrophoneStatusTracker;
    }

    /** @return the listener that drives the phone's voice animation */
    public AlexaAttentionStateListener getAttentionStateListener() {
        return mAttentionStateListener;
    }

    /** @return the holder of the head-unit connection state */
    public ConnectionController getConnectionController() {
        return mConnectionController;
    }

    /** @return the lock-screen status singleton */
    public LockScreenStatusController getLockScreenStatusController() {
        // Returns the same singleton that onCreate adds as a listener to the state tracker.
        return SdlLockScreenStatusController.getInstance();
    }

    /** @return the holder of the signed-in state */
    protected AuthController getAuthController() {
        return mAuthController;
    }

    /** @return the periodic access-token refresh */
    protected LoginTokenRefresher getLoginTokenRefresher() {
        return mLoginTokenRefresher;
    }

    /** @return the holder of the app's permission state */
    protected AppPermissionsController getAppPermissionsController() {
        return mAppPermissionsController;
    }

    /** @return the head-unit button debounce */
    protected ButtonPressedState getButtonPressedState() {
        return mButtonPressedState;
    }

    /** @return the head unit's media state */
    protected SdlMediaController getSdlMediaController() {
        return mMediaController;
    }

    /** @return the source of the microphone the assistant records from */
    protected MicrophoneControllerFactory getMicrophoneControllerFactory() {
        return mMicrophoneControllerFactory;
    }

    /** @return the navigation controller */
    protected NavigationControllerImpl getNavigationController() {
        return mNavigationController;
    }

    /** @return the phone-call state */
    protected PhoneStateAwareHmiStateManager getPhoneStateAwareHmiStateManager() {
        return mPhoneStateManager;
    }

    /**
     * Counts the activities into the app state and tells the SDL service when the last one is
     * gone.
     */
    private final class ActivityStateFeeder implements ActivityLifecycleCallbacks {
        /**
         * Always the ApplicationStateTracker singleton, passed in by onCreate.
         */
        private final ApplicationStateTracker mStateTracker;

        ActivityStateFeeder(ApplicationStateTracker stateTracker) {
            mStateTracker = stateTracker;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Every activity's creation is reported, not only the first one's.
            mStateTracker.changeActivityState(ApplicationStateTracker.ActivityState.CREATED);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStateTracker.changeActivityState(ApplicationStateTracker.ActivityState.START);
        }

        /**
         * Resume, pause and save-state leave the tracker unchanged; only create, start, stop and
         * destroy are reported.
         */
        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stop is reported for each activity, so switching between two activities reports a
            // START and a STOP.
            mStateTracker.changeActivityState(ApplicationStateTracker.ActivityState.STOP);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The destruction is reported before the state is read, so the check below already
            // takes this activity's destruction into account.
            mStateTracker.changeActivityState(ApplicationStateTracker.ActivityState.DESTROYED);
            // CLOSED means that no activity is left.
            if (mStateTracker.getCurrentState() == ApplicationStateTracker.ApplicationState.CLOSED) {
                // Broadcast through the shared mLocalBroadcaster, whose receivers were registered
                // with it, such as the speech-finished receiver in createNavigation.
                mLocalBroadcaster.broadcast(new Intent(Constants.ALL_ACTIVITIES_DESTROYED));
            }
        }
    }
}
