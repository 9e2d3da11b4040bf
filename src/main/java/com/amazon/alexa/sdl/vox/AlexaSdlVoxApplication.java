package com.amazon.alexa.sdl.vox;

import android.media.MediaPlayer;

import com.amazon.PryonLite2000;
import com.amazon.alexa.sdl.AlexaSdlApplication;
import com.amazon.alexa.sdl.SdlGpsDataCache;
import com.amazon.alexa.sdl.audio.AudioStateController;
import com.amazon.alexa.sdl.audio.SdlAudioStateController;
import com.amazon.alexa.sdl.common.PermissionsHelper;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.metrics.DcmMetricsHelper;
import com.amazon.alexa.sdl.vox.context.LocationTaskWrapper;
import com.amazon.alexa.sdl.vox.context.MobileDeviceGpsContextResolver;
import com.amazon.alexa.sdl.vox.context.VehicleGpsContextResolverWithFallback;
import com.amazon.alexa.sdl.vox.wakeword.PryonWakeWordController;
import com.amazon.alexa.voice.pryon.asr.PryonWakeWordDetectorCompat;
import com.google.android.gms.location.LocationServices;
import com.google.common.collect.ImmutableMap;
import com.lexus.lexusalexa.R;

/**
 * Adds the voice client to the application's object graph: the assistant client, the wake word,
 * the location context and the listener that joins the head unit to the client.
 */
public abstract class AlexaSdlVoxApplication extends AlexaSdlApplication {
    private static final String TAG = AlexaSdlVoxApplication.class.getSimpleName();
    private static final String WAKE_WORD_INVOCATION_SOURCE = "wakeWord";

    private PryonWakeWordController mWakeWordController;
    private AvsSdlListenerImpl mAvsSdlListener;

    @Override
    public void onCreate() {
        super.onCreate();
        createVoiceGraph();
    }

    private void createVoiceGraph() {
        PreferenceHelper preferenceHelper = new PreferenceHelper();
        AudioStateController audioStateController = new SdlAudioStateController();

        mWakeWordController = new PryonWakeWordController(
                this,
                preferenceHelper,
                new PermissionsHelper(),
                new PryonWakeWordDetectorCompat(),
                new WakeWordCallbacks(),
                audioStateController,
                getConnectionController(),
                getAppPermissionsController(),
                getPhoneStateAwareHmiStateManager().getUserIsInCallOrBeingCalled(),
                getMicrophoneStatusTracker());

        // The phone's GPS is the fallback when the head unit gives no position.
        MobileDeviceGpsContextResolver.createInstance(this, preferenceHelper,
                LocationServices.getFusedLocationProviderClient(this), new LocationTaskWrapper());
        VehicleGpsContextResolverWithFallback locationResolver =
                new VehicleGpsContextResolverWithFallback(SdlGpsDataCache.getInstance(),
                        MobileDeviceGpsContextResolver.getInstance().get());

        // One consumer: the head unit's microphone writes into it, the client reads from it.
        VoxAvsClient voxAvsClient = new VoxAvsClient(
                this,
                getApplicationManager(),
                getSdlMediaController(),
                getMicrophoneControllerFactory(),
                new VoxAvsSdlAudioConsumer(),
                mWakeWordController,
                getButtonPressedState(),
                locationResolver);

        mAvsSdlListener = new AvsSdlListenerImpl(
                this,
                voxAvsClient,
                SdlGpsDataCache.getInstance(),
                getNavigationController(),
                getAuthController(),
                getConnectionController(),
                audioStateController,
                getLockScreenStatusController(),
                getAppPermissionsController(),
                MediaPlayer.create(this, R.raw.alexa_request_failed_tone),
                mWakeWordController,
                getButtonPressedState(),
                getLoginTokenRefresher());
        getApplicationManager().setAvsSdlListener(mAvsSdlListener);
    }

    /**
     * A detected wake word starts a request as the push-to-talk button does. A detection in the
     * assistant's own speech is only recorded, so the assistant does not wake itself.
     */
    private final class WakeWordCallbacks implements PryonLite2000.Callbacks {
        @Override
        public void wakeWordDetected(String keyword) {
            if (mWakeWordController.shouldBlockForUtterance()) {
                mWakeWordController.setDoesUtteranceContainWW(true);
                return;
            }
            mAvsSdlListener.onSpeechSynthesisCancelled();
            mAvsSdlListener.onSpeechRequested(ImmutableMap.of(
                    DcmMetricsHelper.Pivot.ALEXA_INVOCATION_SOURCE.getMetricName(),
                    WAKE_WORD_INVOCATION_SOURCE));
        }
    }
}
