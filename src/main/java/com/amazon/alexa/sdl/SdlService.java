package com.amazon.alexa.sdl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.amazon.alexa.sdl.amazonalexaauto.SplashScreenActivity;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.audio.AudioVolumeController;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.connection.SdlConnection;
import com.amazon.alexa.sdl.connection.SdlConnectionType;
import com.amazon.alexa.sdl.navigation.LocationData;
import com.amazon.alexa.sdl.navigation.NavigationIntentCache;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.gson.internal.$Gson$Preconditions;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.managers.SdlManager;
import com.smartdevicelink.managers.SdlManagerListener;
import com.smartdevicelink.managers.lifecycle.LifecycleConfigurationUpdate;
import com.smartdevicelink.managers.lockscreen.LockScreenConfig;
import com.smartdevicelink.proxy.rpc.enums.AppHMIType;
import com.smartdevicelink.proxy.rpc.enums.Language;
import com.smartdevicelink.transport.BaseTransportConfig;
import com.smartdevicelink.transport.MultiplexTransportConfig;
import com.smartdevicelink.transport.TCPTransportConfig;
import com.smartdevicelink.util.SystemInfo;

import java.util.Vector;

/**
 * An SdlService instance is used to facilitate the app's SDL connection and
 * keep it running as a foreground service.
 *
 * This class should not be instantiated directly; subclasses provide the
 * concrete service.
 */
public abstract class SdlService extends Service {
    private static final String TAG = SdlService.class.getSimpleName();

    // Connection type enum value is used for starting proper transport
    public static final String SDL_CONNECTION_TYPE_BUNDLE_KEY = "connectionType";

    /**
     * Fraction of the device's maximum volume used for Toyota and Lexus builds instead of full
     * volume.
     */
    private static final float TOYOTA_VOLUME_PERCENT = .65f;

    private static final boolean IS_RETRY_TCP_CONNECTION = true;

    /**
     * Built only by the first start command that gets past transport creation. Later start
     * commands reuse it.
     */
    private SdlManager mSdlManager;

    public static final String NAV_LOCATION_DATA_EXTRA =
            "com.amazon.alexa.sdl.NAV_LOCATION_DATA_EXTRA";
    public static final String START_NAVIGATION_ACTION =
            "com.amazon.alexa.sdl.START_NAVIGATION_ACTION";
    /**
     * Kept so onDestroy can unregister them.
     */
    private BroadcastReceiver mNavBroadcastReceiver;
    private BroadcastReceiver mStopServiceReceiver;
    private BroadcastReceiver mStopForegroundReceiver;

    /**
     * Starts listening for broadcasts from other components in the application
     * indicating that SdlService should be stopped.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per service instance rather than once per start command.
        registerStopServiceReceiver();
        registerStopForegroundReceiver();
        registerNavigationReceiver();
    }

    /**
     * Stops the process's log cat captor thread, stops the application manager,
     * stops listening for navigation broadcasts, and calls the super's
     * onDestroy method.
     */
    @Override
    public void onDestroy() {
        AlexaSdlApplication application = (AlexaSdlApplication) getApplication();
        application.terminateLogCatCaptor();

        SdlApplicationManager applicationManager = application.getApplicationManager();
        try {
            // A stop failure is rethrown unchecked, so neither the unregister below nor
            // super.onDestroy runs.
            applicationManager.stop();
        } catch (SdlConnectionException exception) {
            throw new RuntimeException(exception);
        }

        // Must be the same instances that the register methods registered.
        LocalBroadcaster localBroadcaster = new LocalBroadcaster(this);
        localBroadcaster.unregisterReceiver(mNavBroadcastReceiver);
        localBroadcaster.unregisterReceiver(mStopServiceReceiver);
        localBroadcaster.unregisterReceiver(mStopForegroundReceiver);
        super.onDestroy();
    }

    /**
     * Initiates the SdlService indicating that it should make the service
     * foreground and start the SdlManager. SdlService can also be explicitly
     * stopped by sending a broadcast from another component in the application.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android restarts a START_STICKY service after its process is killed, passing a null
        // intent. With no connection type available, the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }

        // When SdlService starts, attempt to raise the volume.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            // Volume is raised on every start command, before the connection type is checked, even
            // when the service then stops.
            attemptToRaiseVolumeToPercent(TOYOTA_VOLUME_PERCENT);
        } else {
            attemptToRaiseVolumeMax();
        }

        // The extra must be present. A null type makes the switch in createTransportConfig throw
        // NullPointerException, which is not an SdlConnectionException and is not caught below.
        SdlConnectionType connectionType =
                (SdlConnectionType) intent.getSerializableExtra(SDL_CONNECTION_TYPE_BUNDLE_KEY);

        AlexaSdlApplication application = (AlexaSdlApplication) getApplication();

        // Runs on every start command, so a later start posts notification 312 again after
        // END_FOREGROUND_SERVICE removed it.
        makeForegroundService(application);

        BaseTransportConfig baseTranportConfig = null;
        try {
            baseTranportConfig = createTransportConfig(connectionType);
        } catch (SdlConnectionException e) {
            // Unsupported connection type: the service stops without building an SdlManager.
            stopSelf();
            return START_STICKY;
        }

        String appName = Utilities.getStringResource(getApplicationContext(),
                application.getSdlAppConfig().getApplicationNameResourceId());
        String appId = Utilities.getStringResource(getApplicationContext(),
                application.getSdlAppConfig().getApplicationIdResourceId());

        // For later intents, the connection type is only checked by createTransportConfig. It does
        // not change the existing manager.
        if (mSdlManager == null) {
            Vector<AppHMIType> appTypes = new Vector<AppHMIType>();
            appTypes.add(AppHMIType.MEDIA);

            SdlManagerListener listener = new SdlManagerListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onDestroy() {
                    // When the SDL manager shuts down, the service stops with it.
                    SdlService.this.stopSelf();
                }

                @Override
                public void onError(String info, Exception e) {
                }

                @Override
                public LifecycleConfigurationUpdate managerShouldUpdateLifecycle(Language language, Language hmiLanguage) {
                    // Returning null keeps the current app name and icon for any head unit language.
                    return null;
                }

                @Override
                public boolean onSystemInfoReceived(SystemInfo systemInfo) {
                    // Returning true lets the session continue for any head unit.
                    return true;
                }
            };

            // SDL Connection used for SdlManager
            SdlConnection sdlConnection = application.getSdlConnection();

            SdlManager.Builder builder = new SdlManager.Builder(this, appId, appName, listener);
            builder.setAppTypes(appTypes);

            LockScreenConfig lockScreenConfig = new LockScreenConfig();
            // Lock screen is never displayed
            lockScreenConfig.setDisplayMode(0);
            builder.setLockScreenConfig(lockScreenConfig);

            // Modify Transport configuration
            BaseTransportConfig transport = $Gson$Preconditions.checkNotNull(baseTranportConfig);
            // baseTranportConfig is never null here. createTransportConfig either returns a config
            // or throws, and the throw path has already returned.
            builder.setTransportType(transport);

            // Set Notification Listener map
            builder.setRPCNotificationListeners(application.getSdlConnection().buildNotificationListenerMap());

            // Create SdlManger
            SdlManager sdlManager = builder.build();

            // Set SdlManager for sdlConnection and start SdlManager
            sdlConnection.setSdlManager(sdlManager);
            // The connection receives the manager before start(), so it already holds it when the
            // notification listeners built above begin firing.
            mSdlManager = sdlManager;
            mSdlManager.start();
        }

        return START_STICKY;
    }

    /**
     * Attempts to create an SDL transport config for instantiating the SdlManager.
     *
     * @param connectionType A SdlConnectionType value indicating the connection
     *  type for which a transport config should be created.
     * @return A transport config to be used for SdlManager instantiation.
     */
    private BaseTransportConfig createTransportConfig(SdlConnectionType connectionType) throws SdlConnectionException {
        SdlAppConfig sdlAppConfig =
                ((AlexaSdlApplication) getApplication()).getSdlAppConfig();

        BaseTransportConfig transportConfig = null;
        switch (connectionType) {
            case BLUETOOTH: {
                // Uses the same app id resource that is passed to SdlManager.Builder.
                transportConfig = new MultiplexTransportConfig(getBaseContext(),
                        getApplicationContext()
                                .getString(sdlAppConfig.getApplicationIdResourceId()));
                break;
            }
            case TCP: {
                SdlAppConfig.RemoteAppConfig remoteAppConfig = sdlAppConfig.getRemoteAppConfig();
                // Port and address come from the remote app config, with retry enabled.
                transportConfig = new TCPTransportConfig(
                        remoteAppConfig.getTcpPort(), remoteAppConfig.getTcpIPAddress(),
                        IS_RETRY_TCP_CONNECTION);
                break;
            }
            default:
                // Caught in onStartCommand, which then stops the service.
                throw new SdlConnectionException("Unsupported connection type.");
        }

        return transportConfig;
    }

    /**
     * Attempts to raise the volume to the device's max.
     */
    private void attemptToRaiseVolumeMax() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        new AudioVolumeController(audioManager).raiseVolumeMax();
    }

    /**
     * Raises the volume to a percent of the device's max. This method is typically
     * only used for Toyota cars.
     */
    private void attemptToRaiseVolumeToPercent(float volumePercent) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // volumePercent is a fraction of the maximum, e.g. 0.65 for Toyota and Lexus builds.
        new AudioVolumeController(audioManager).raiseVolumeToPercent(volumePercent);
    }

    /**
     * Makes the Sdl service a foreground service.
     */
    private void makeForegroundService(AlexaSdlApplication application) {
        // 312 is the foreground notification id. Navigation notifications use 313 and 314, so they
        // never replace it.
        startForeground(Constants.FOREGROUND_SERVICE_NOTIFICATION_ID,
                Utilities.createForegroundServiceNotification(
                        application.getApplicationContext(),
                        application.getSdlAppAssets(),
                        Optional.absent()));
    }

    /**
     * Starts listening for the broadcast indicating that all activities of the app
     * have been destroyed. When this broadcast is received, SdlService will shutdown.
     */
    private void registerStopServiceReceiver() {
        LocalBroadcaster localBroadcaster = new LocalBroadcaster(this);
        mStopServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Senders must broadcast the exact action "ALL_ACTIVITIES_DESTROYED" through
                // LocalBroadcaster.
                stopSelf();
            }
        };
        localBroadcaster.registerReceiver(mStopServiceReceiver, new IntentFilter("ALL_ACTIVITIES_DESTROYED"));
    }

    /**
     * Starts listening for the broadcast indicating that the foreground service
     * state should end. When this broadcast is received, the foreground service
     * state will be stopped.
     */
    private void registerStopForegroundReceiver() {
        LocalBroadcaster localBroadcaster = new LocalBroadcaster(this);
        mStopForegroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes notification 312 and leaves the foreground state, but the service and
                // its SdlManager keep running.
                stopForeground(true);
            }
        };
        localBroadcaster.registerReceiver(mStopForegroundReceiver, new IntentFilter("END_FOREGROUND_SERVICE"));
    }

    /**
     * Starts listening for a broadcast indicating that navigation should start.
     * When this broadcast is received the navigation request is handled.
     */
    private void registerNavigationReceiver() {
        LocalBroadcaster localBroadcaster = new LocalBroadcaster(this);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleNavigationIntent(context, intent);
            }
        };
        localBroadcaster.registerReceiver(
                broadcastReceiver,
                new IntentFilter(START_NAVIGATION_ACTION));
        mNavBroadcastReceiver = broadcastReceiver;
    }

    private void handleNavigationIntent(Context context, Intent intent) {
        // Cleared first so the cache never holds an intent from an earlier request, including when
        // this request falls back to the chooser.
        NavigationIntentCache.getInstance().clear();
        LocationData locationData =
                (LocationData) intent.getSerializableExtra(NAV_LOCATION_DATA_EXTRA);

        PreferenceHelper pref = new PreferenceHelper();
        SharedPreferences preferences = pref.getDefaultSharedPreferences(getApplicationContext());

        // Both values are null until the user saves a default map app. Without a saved preference,
        // the chooser is shown.
        String defaultMapPreference =
                preferences.getString("com.amazon.alexa.sdl.DEFAULT_MAP_PREFERENCE", null);
        String defaultPackageName =
                preferences.getString("com.amazon.alexa.sdl.DEFAULT_MAP_PACKAGE", null);

        ApplicationStateTracker appStateTracker = ApplicationStateTracker.getInstance();
        if (defaultMapPreference != null) {
            final Intent navigationIntent = Utilities.
                    createNavigationIntentForApp(locationData, defaultMapPreference, defaultPackageName, this);
            try {
                startActivity(navigationIntent);
                // From Android 10 (Q), activity starts from the background are restricted. So when
                // the app is not ACTIVE, the intent is cached and also offered through
                // notification 313, which the user can tap.
                if (appStateTracker.getCurrentState() != ApplicationStateTracker.ApplicationState.ACTIVE
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NavigationIntentCache.getInstance().storeNavigationIntent(navigationIntent);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, navigationIntent, 0);

                    // getApplicationIcon throws NameNotFoundException if the saved package is not
                    // installed. In that case no notification is posted, although the intent is
                    // already cached.
                    Bitmap icon = Utilities.bitmapFromDrawable(context.getPackageManager()
                            .getApplicationIcon(defaultPackageName));

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                            Utilities.getAppNotificationChannelId(context))
                            .setSmallIcon(R.drawable.ic_app_icon)
                            .setLargeIcon(icon)
                            .setContentTitle(defaultMapPreference)
                            .setContentText(Utilities.getStringResource(context,
                                    R.string.notification_begin_navigation))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    // Id 313 is shared with the fallback branch below, so only one "begin
                    // navigation" notification shows at a time.
                    notificationManager.notify(Constants.NAVIGATION_NOTIFICATION_ID, builder.build());
                }
            } catch (ActivityNotFoundException e) {
                // The saved map app cannot handle the intent, so the chooser is shown instead.
                // Here the notification opens the splash screen rather than the map app.
                NavChooserActivity.startActivity(context, locationData);
                if (appStateTracker.getCurrentState() != ApplicationStateTracker.ApplicationState.ACTIVE
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent splashScreenIntent = new Intent(context, SplashScreenActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, splashScreenIntent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                            Utilities.getAppNotificationChannelId(getApplicationContext()))
                            .setSmallIcon(R.drawable.ic_app_icon)
                            .setContentTitle(defaultMapPreference)
                            .setContentText(Utilities.getStringResource(context,
                                    R.string.notification_begin_navigation))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.notify(Constants.NAVIGATION_NOTIFICATION_ID, builder.build());
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Only logged: by this point navigation was started and the intent cached.
                e.printStackTrace();
            }
        } else {
            // No default map app is saved, so the chooser is shown. Notification 314 is separate
            // from 313, so it does not replace a pending "begin navigation" notification.
            NavChooserActivity.startActivity(context, locationData);
            if (appStateTracker.getCurrentState() != ApplicationStateTracker.ApplicationState.ACTIVE
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent showNavigationChooser = new Intent(context, SplashScreenActivity.class);
                showNavigationChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, showNavigationChooser, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        Utilities.getAppNotificationChannelId(getApplicationContext()))
                        .setSmallIcon(R.drawable.ic_app_icon)
                        .setContentTitle(Utilities.getStringResource(
                                context, R.string.navigation_notification_title))
                        .setContentText(Utilities.getStringResource(
                                context, R.string.notification_nav_chooser))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(Constants.NAV_CHOOSER_NOTIFICATION_ID, builder.build());
            }
        }
    }
    /**
     * Required for bounded service. A bounded service has client-server interface
     * allowing components to interact with the service, send requests, get results,
     * as well as perform interprocess communication. This type of service can accept
     * a bound intent and provides an implementation of the binder class that the
     * client can use to interact with the service.
     *
     * We do not use a bound service in our implementation so we return null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
