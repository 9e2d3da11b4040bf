/*
 * Sets up the application process. On creation it returns early in any process other than the main
 * one. Otherwise it runs the parent setup, sends companion app metrics, starts log capture when
 * storage permission is granted, refreshes the auth token and creates the device and lockscreen
 * helpers. It also feeds the build constants into the shared BuildVariables instance and builds
 * the SDL asset set, whose images and texts depend on the variant that instance reports. Log
 * capture sits in an optional field, so initialize and terminate can be called in either order.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.alexa.sdl.SoftwareVersion;
import com.amazon.alexa.sdl.amazonalexaauto.metrics.DcmOAuthHelper;
import com.amazon.alexa.sdl.amazonalexaauto.utils.CompanionAppUtils;
import com.amazon.alexa.sdl.amazonalexaauto.utils.LogCatCaptor;
import com.amazon.alexa.sdl.amazonalexaauto.voicechrome.AlexaAttentionStateListener;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.common.build.BuildFlavor;
import com.amazon.alexa.sdl.common.build.BuildType;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.common.build.BuildVariantName;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.vox.AlexaSdlVoxApplication;
import com.google.common.base.Optional;

public class AlexaSdlAutoApplication extends AlexaSdlVoxApplication {
    private static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    /**
     * Absent until initializeLogCatCaptor first runs, and terminateLogCatCaptor does nothing while
     * it is absent.
     */
    private Optional<LogCatCaptor> mLogCatCaptor = Optional.absent();
    /**
     * Both helpers are assigned only in onCreate and only in the main process, so in any other
     * process they stay null.
     */
    private DeviceProperties mDeviceProperties;
    private DcmOAuthHelper mDcmOAuthHelper;

    private static final String TAG = AlexaSdlAutoApplication.class.getSimpleName();

    /**
     * Gets this process's name by matching its pid against the running processes that
     * ActivityManager reports. It returns absent when no entry matches, and onCreate treats that
     * the same as the main process.
     */
    private Optional<String> getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return Optional.of(info.processName);
            }
        }
        return Optional.absent();
    }


    /**
     * Log capture starts only when WRITE_EXTERNAL_STORAGE is granted to this app or its caller.
     * Otherwise capture is never initialized here and the captor field stays absent.
     */
    private void initializeLogCatCaptorIfPossible() {
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initializeLogCatCaptor();
        }
    }

    @Override
    public void createBuildVariables() {
        // Turns the BuildConfig strings into their enum and version types. With the constants
        // shown, the minimum message version is built from major 4 and minor 2 with no suffix
        // part, and the sync minimum is parsed from "2.2".
        BuildVariables.createInstance(BuildConfig.DEBUG,
                BuildConfig.APPLICATION_ID,
                BuildType.fromString(BuildConfig.BUILD_TYPE),
                BuildFlavor.fromString(BuildConfig.FLAVOR),
                BuildConfig.VERSION_CODE,
                BuildConfig.VERSION_NAME,
                BuildVariantName.fromString(BuildConfig.VARIANT_NAME),
                SoftwareVersion.fromSoftwareSystemVersion(BuildConfig.MIN_SYNC_VERSION),
                new SoftwareVersion(BuildConfig.MIN_MAJOR_MSG_VERSION, BuildConfig.MIN_MINOR_MSG_VERSION, Optional.<String>absent()));

        BuildVariables.getInstance().toString();
    }

    @Override
    public AlexaAttentionStateListener getAttentionStateListener() {
        return super.getAttentionStateListener();
    }

    @Override
    public ConnectionController getConnectionController() {
        return super.getConnectionController();
    }

    @Override
    public SdlAppAssets getSdlAppAssets() {
        // Builds a new asset set on every call. The resource IDs shared by all variants are set
        // first, then the required images and the processing, speaking and listening texts are
        // added for each variant.
        SdlAppAssets.SdlAppAssetsBuilder builder = SdlAppAssets.builder()
                .appIconImageResourceId(R.drawable.ic_app_icon)
                .mediaDefaultImageResourceId(R.drawable.ic_avs_w_text_logo)
                .launchPhrasesResourceId(R.array.launch_phrases)
                .sampleUtterancesResourceId(R.array.sample_utterances)
                .noInternetConnectionTextResourceId(R.string.no_internet_connection_text)
                .homeLabelResourceId(R.string.home_label)
                .nowPlayingLabelResourceId(R.string.now_playing_label)
                .thingsToTryLabelResourceId(R.string.things_to_try_label)
                .idleTextResourceId(R.string.alexa_idle)
                .listeningTextResourceId(R.string.alexa_listening_text)
                .pttButtonTextResourceId(R.string.ptt_button_text)
                .signInTextLinesResourceId(R.array.sign_in_text_lines)
                .permissionsRequiredTextLinesResourceId(R.array.permissions_required_text_lines)
                .networkStatusTextResourceId(R.string.network_status_text)
                .signInAudioPromptResourceId(R.raw.sign_in_en_us)
                .permissionsRequiredAudioPromptResourceId(R.raw.permissions_required_en_us)
                .startListeningEarconResourceId(R.raw.alexa_start_listening_voice)
                .silentAudioPrimingResourceId(R.raw.silence_500ms)
                .upgradeTextLinesResourceId(R.array.please_update_lines)
                .syncCompatibilityAudioResourceId(R.raw.avs_sync_compatible)
                .upgradeAppTextLinesResourceId(R.array.please_update_app_lines)
                .upgradeAppAudioResourceId(R.raw.update_mobile_app_en_us)
                .appNameResourceId(R.string.app_name)
                .defaultLogoResourceId(R.drawable.coupe_square)
                .foregroundNotificationTextResourceId(R.string.foreground_notification_text)
                .thingsToTryCategoriesArrayResourceId(R.array.things_to_try_hmi_categories)
                .askAlexaTextResourceId(R.string.ask_alexa)
                .handsFreeListeningOnTextResourceId(R.string.hands_free_listening_on)
                .handsFreeListeningOffTextResourceId(R.string.hands_free_listening_off);

        // Reads the variant from the shared instance that createBuildVariables fills.
        BuildVariables instance = BuildVariables.getInstance();
        if (instance.isToyotaOrLexusVariant()) {
            // Compared with the other branch, this set adds the wake word on and off images and
            // drops the menu icon, the manufacturer logo and the AVS media graphic. It also takes
            // its processing, speaking and listening texts from the alternate strings.
            builder.requiredImage(R.drawable.ptt_icon_small, SdlFileId.PTT_ICON_SMALL)
                    .requiredImage(R.drawable.ic_media_placeholder_audio, SdlFileId.MEDIA_PLACEHOLDER_GRAPHIC)
                    .requiredImage(R.drawable.no_auth_screen, SdlFileId.NO_AUTH_SCREEN_GRAPHIC)
                    .requiredImage(R.drawable.transparent_pixel, SdlFileId.TRANSPARENT_PIXEL)
                    .requiredImage(R.drawable.ic_app_icon, SdlFileId.APP_ICON_NAME)
                    .requiredImage(R.drawable.wake_word_on_small, SdlFileId.WAKE_WORD_ON_SMALL)
                    .requiredImage(R.drawable.wake_word_off_small, SdlFileId.WAKE_WORD_OFF_SMALL)
                    .requiredImage(R.drawable.ptt_icon_large, SdlFileId.PTT_ICON_LARGE)
                    .processingTextResourceId(R.string.avalon_processing_text)
                    .speakingTextResourceId(R.string.avalon_speaking_text)
                    .listeningAttentionStateTextResourceId(R.string.avalon_listening_attention_state_text);

            // The things-to-try image differs only in shape: square for the narrower variant and
            // rectangular otherwise. The outer else branch registers no things-to-try image at
            // all.
            if (instance.isLexusVariant()) {
                builder.requiredImage(R.drawable.home_scene_things_to_try_sqr, SdlFileId.THINGS_TO_TRY);
            } else {
                builder.requiredImage(R.drawable.home_scene_things_to_try_rect, SdlFileId.THINGS_TO_TRY);
            }
        } else {
            builder.requiredImage(R.drawable.ptt_icon_small, SdlFileId.PTT_ICON_SMALL)
                    .requiredImage(R.drawable.ic_avs_w_text_logo, SdlFileId.MEDIA_AVS_GRAPHIC)
                    .requiredImage(R.drawable.ic_media_placeholder_audio, SdlFileId.MEDIA_PLACEHOLDER_GRAPHIC)
                    .requiredImage(R.drawable.no_auth_screen, SdlFileId.NO_AUTH_SCREEN_GRAPHIC)
                    .requiredImage(R.drawable.transparent_pixel, SdlFileId.TRANSPARENT_PIXEL)
                    .requiredImage(R.drawable.avs_menu_lrg_70x70, SdlFileId.MENU_ICON_NAME)
                    .requiredImage(R.drawable.manufacturer_logo, SdlFileId.MANUFACTURER_LOGO)
                    .requiredImage(R.drawable.ic_app_icon, SdlFileId.APP_ICON_NAME)
                    .requiredImage(R.drawable.ptt_icon_large, SdlFileId.PTT_ICON_LARGE)
                    .processingTextResourceId(R.string.processing_text)
                    .speakingTextResourceId(R.string.speaking_text)
                    .listeningAttentionStateTextResourceId(R.string.listening_attention_state_text);
        }

        return builder.build();
    }

    @Override
    public boolean initializeLogCatCaptor() {
        // The captor instance is fetched once and kept. initialize is still called on every
        // invocation, and its result is returned as is.
        if (!mLogCatCaptor.isPresent()) {
            mLogCatCaptor = Optional.of(LogCatCaptor.getInstance(getApplicationContext()));
        }
        return mLogCatCaptor.get().initialize();
    }

    @Override
    public void terminateLogCatCaptor() {
        // Nothing is stopped when capture was never set up.
        if (mLogCatCaptor.isPresent()) {
            mLogCatCaptor.get().terminate();
        }
    }

    @Override
    public void onCreate() {
        // Android creates the Application object in every process of the app. In a process whose
        // name differs from the application ID, setup stops before the parent onCreate. If the
        // name cannot be found, setup runs as it does in the main process.
        Optional<String> currentProcess = getCurrentProcessName();
        // Only initialize in the main app process
        if (currentProcess.isPresent() && !currentProcess.get().equals(PACKAGE_NAME)) {
            return;
        }
        super.onCreate();

          // The metrics helper and the preferences passed here are created fresh for this one
          // call.
          CompanionAppUtils.sendAlexaAndMshopCompanionAppMetrics(
                  getApplicationContext(),
                  new DcmMetricsHelper(getApplicationContext()),
                  new PreferenceHelper().getDefaultSharedPreferences(getApplicationContext()));

          initializeLogCatCaptorIfPossible();

          // The token refresh is started only after the metrics and log capture steps, and before
          // the device and OAuth helpers are created.
          attemptRefreshAuthToken();

          mDeviceProperties = new DeviceProperties(this);
          mDcmOAuthHelper = new DcmOAuthHelper();

          // Initialize the LockscreenController
        SdlLockscreenController.getInstance(this, getLockScreenStatusController());
    }
}
