/*
 * Decides when a wake-word detector may run and starts or stops it as app and device state
 * changes. Local broadcasts, observable subscriptions and a shared-preference listener all lead to
 * one of two calls: startListeningIfPossible, which checks every condition before starting, or
 * stopListening, which stops without checks. checkForWakeWordInUtterance scans audio Alexa is
 * about to speak on a background thread. It converts the bytes to 16-bit samples, drops every
 * third sample to go from 24 kHz to 16 kHz, and feeds whole frames to the detector. The utterance
 * flags live under this object's monitor, while the detector-block flag is volatile.
 */
package com.amazon.alexa.sdl.vox.wakeword;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.amazon.PryonLite2000;
import com.amazon.alexa.sdl.VersionManagementUtils;
import com.amazon.alexa.sdl.amazonalexaauto.AppPermissionsController;
import com.amazon.alexa.sdl.amazonalexaauto.MicrophoneStatusTracker;
import com.amazon.alexa.sdl.audio.AudioStateController;
import com.amazon.alexa.sdl.common.Constants;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.PermissionsHelper;
import com.amazon.alexa.sdl.common.PreferenceHelper;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.voice.pryon.asr.PryonWakeWordDetectorCompat;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PryonWakeWordController {
    private static final String TAG = PryonWakeWordController.class.getSimpleName();
    /**
     * Two of every three samples are kept, so a 480-sample input gives a 320-sample output.
     */
    private static final float DOWNSAMPLE_RATIO_24KHZ_TO_16KHZ = 2.0f / 3.0f;
    /**
     * Input indices divisible by 3 (0, 3, 6, ...) are skipped during downsampling.
     */
    private static final int SAMPLE_MULTIPLE_TO_DROP = 3;
    /**
     * Each 16-bit PCM sample takes two bytes, so an odd trailing byte of speech is ignored when
     * converting.
     */
    private static final int BYTES_PER_SHORT = 2;
    /**
     * Only changes to these preference keys make the listener re-evaluate the detector; any other
     * key returns early.
     */
    private static final ImmutableSet<String> POTENTIAL_WW_DETECTION_IMPACT_PREFS = ImmutableSet.<String>of(
            "menu_wakeword",
            "com.amazon.alexa.sdl.IS_SYNC_COMPATIBLE",
            "loginStatus",
            "version-code");
    private final Context mContext;
    private final PreferenceHelper mPreferenceHelper;
    private final AudioStateController mAudioStateController;
    private final AppPermissionsController mAppPermissionsController;
    private final ConnectionController mConnectionController;
    private final LocalBroadcaster mLocalBroadcaster;
    private final Observable<Boolean> mUserIsInCallOrBeingCalled;
    private final MicrophoneStatusTracker mMicrophoneStatusTracker;
    private final PryonWakeWordDetectorCompat mDetector;
    private final PermissionsHelper mPermissionsHelper;
    private final PryonLite2000.Callbacks mCallbacks;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
    /**
     * Volatile because it is set and read without a lock from observer, receiver and worker
     * threads.
     */
    private volatile boolean mShouldBlockDetector = false;
    /**
     * Guarded by this object's monitor; set while an utterance is scanned and left true afterwards
     * if a wake word was reported, until alexaFinishedSpeaking clears it.
     */
    private boolean mShouldBlockForUtterance = false;
    /**
     * Reset to false at the start of each scan and set through setDoesUtteranceContainWW while
     * frames are pushed.
     */
    private boolean mDoesUtteranceContainWW = false;
    /**
     * When shouldSetupListeners is false, no receiver, subscription or preference listener is
     * registered and no initial start is attempted. isUserInCallOrBeingCalled is not null-checked,
     * but setupObservables and startListeningIfPossible dereference it.
     */
    @VisibleForTesting
    PryonWakeWordController(Context context,
                            PreferenceHelper preferenceHelper,
                            PermissionsHelper permissionsHelper,
                            PryonWakeWordDetectorCompat detector,
                            PryonLite2000.Callbacks callbacks,
                            AudioStateController audioStateController,
                            ConnectionController connectionController,
                            AppPermissionsController appPermissionsController,
                            Observable<Boolean> isUserInCallOrBeingCalled,
                            LocalBroadcaster localBroadcaster,
                            MicrophoneStatusTracker micStatusTracker,
                            boolean shouldSetupListeners) {
        mContext = Preconditions.checkNotNull(context);
        mPreferenceHelper = Preconditions.checkNotNull(preferenceHelper);
        mPermissionsHelper = Preconditions.checkNotNull(permissionsHelper);
        mDetector = Preconditions.checkNotNull(detector);
        mCallbacks = Preconditions.checkNotNull(callbacks);
        // The callbacks are attached to the detector before anything can start it.
        mDetector.setPryonLiteCallbacks(callbacks);
        mAudioStateController = Preconditions.checkNotNull(audioStateController);
        mLocalBroadcaster = Preconditions.checkNotNull(localBroadcaster);
        mConnectionController = Preconditions.checkNotNull(connectionController);
        mAppPermissionsController = Preconditions.checkNotNull(appPermissionsController);
        mMicrophoneStatusTracker = Preconditions.checkNotNull(micStatusTracker);
        mUserIsInCallOrBeingCalled = isUserInCallOrBeingCalled;
        // Receivers and subscriptions are registered before the first start attempt, so a state
        // change after that check still reaches the controller.
        if (shouldSetupListeners) {
            setupAuthenticationStateLocalBroadcastReceiver();
            setupRequiredAppUpdateStateLocalBroadcastReceiver();
            setupObservables();
            startListeningIfPossible();
        }
    }
    /**
     * Creates its own LocalBroadcaster and always sets up listeners and tries an initial start.
     */
    public PryonWakeWordController(Context context,
                                   PreferenceHelper preferenceHelper,
                                   PermissionsHelper permissionsHelper,
                                   PryonWakeWordDetectorCompat detector,
                                   PryonLite2000.Callbacks callbacks,
                                   AudioStateController audioStateController,
                                   ConnectionController connectionController,
                                   AppPermissionsController appPermissionsController,
                                   Observable<Boolean> isUserInCallOrBeingCalled,
                                   MicrophoneStatusTracker micStatusTracker) {
        this(context, preferenceHelper, permissionsHelper,
                detector, callbacks, audioStateController,
                connectionController, appPermissionsController,
                isUserInCallOrBeingCalled, new LocalBroadcaster(context),
                micStatusTracker, true);
    }
    @NonNull
    private short[] downsample24kHzto16kHz(@NonNull short[] audioToDownsample) {
        // The length is rounded, so a 4-sample input gets 3 slots but only indices 1 and 2 are
        // copied, leaving the last slot 0; an empty input gives an empty array.
        final short[] downsampleResult = new short[Math.round(audioToDownsample.length * DOWNSAMPLE_RATIO_24KHZ_TO_16KHZ)];

        int indexOfAudioToDownsample = 0;
        int indexOfDownsampleResult = 0;
        // Example with 6 samples: indices 0 and 3 are dropped and 1, 2, 4, 5 fill all four output
        // slots; the second bound stops writing once the output is full.
        while (indexOfAudioToDownsample < audioToDownsample.length && indexOfDownsampleResult < downsampleResult.length) {
            if (indexOfAudioToDownsample % SAMPLE_MULTIPLE_TO_DROP == 0) {
                indexOfAudioToDownsample++;
                continue;
            }
            downsampleResult[indexOfDownsampleResult++] = audioToDownsample[indexOfAudioToDownsample++];
        }

        return downsampleResult;
    }
    private void setupAuthenticationStateLocalBroadcastReceiver() {
        BroadcastReceiver authStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as false, so the broadcast then stops listening.
                boolean isLoggedIn = intent.getBooleanExtra("isUserLoggedIn", false);
                if (isLoggedIn) {
                    Log.d(TAG, "User logged in, start listening for wake word");
                    startListeningIfPossible();
                } else {
                    Log.d(TAG, "User logged out, stop listening for wake word");
                    stopListening();
                }
            }
        };
        mLocalBroadcaster.registerReceiver(authStateReceiver, new IntentFilter("authStatusChanged"));
    }

    private void setupObservables() {
        // A true mic-ready value retries the full start check; false stops at once.
        mMicrophoneStatusTracker.getMicReadyObservable().subscribe(TAG, new Observable.OnObserved<Boolean>() {
            @Override
            public void notifyOf(Boolean data) {
                if (data) {
                    startListeningIfPossible();
                } else {
                    stopListening();
                }
            }
        });
        mAudioStateController.getAudioStateObservable().subscribe(TAG, new Observable.OnObserved<AudioStateController.AudioState>() {
            @Override
            public void notifyOf(AudioStateController.AudioState state) {
                // Only AUDIBLE leads to a start attempt; every other audio state stops the
                // detector.
                switch (state) {
                    case AUDIBLE:
                        Log.d(TAG, "Received audio state: AUDIBLE");
                        startListeningIfPossible();
                        break;
                    default:
                        Log.d(TAG, "Received audio state: " + state.toString());
                        stopListening();
                        break;
                }
            }
        });
        mUserIsInCallOrBeingCalled.subscribe(TAG, new Observable.OnObserved<Boolean>() {
            @Override
            public void notifyOf(Boolean data) {
                // A null value is ignored, so an unknown call state neither starts nor stops the
                // detector.
                if (data == null) {
                    return;
                }
                if (data) {
                    Log.d(TAG, "Received User In Call: TRUE");
                    stopListening();
                } else {
                    Log.d(TAG, "Received User In Call: FALSE");
                    startListeningIfPossible();
                }
            }
        });
        mAppPermissionsController.getPermissionsChangedObservable().subscribe(TAG, new Observable.OnObserved<Boolean>() {
            @Override
            public void notifyOf(Boolean hasRequiredPermissions) {
                // Only a change to true acts here; losing permission is caught by the RECORD_AUDIO
                // check in startListeningIfPossible.
                if (hasRequiredPermissions) {
                    Log.d(TAG, "Required app permissions recently changed to true, start listening");
                    startListeningIfPossible();
                }
            }
        });
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                boolean mayImpactWWDetection = POTENTIAL_WW_DETECTION_IMPACT_PREFS.contains(s);
                Log.d(TAG, String.format("SharedPreference changed: %s mayImpactWWDetection: %s ", s, mayImpactWWDetection));
                if (!mayImpactWWDetection) {
                    return;
                }
                // The read defaults match those used in startListeningIfPossible: wake word off,
                // sync compatible and logged out. Each stop branch stops at once, while each start
                // branch still re-checks every condition.
                if ("menu_wakeword".equals(s)) {
                    if (sharedPreferences.getBoolean(s, false)) {
                        startListeningIfPossible();
                        Log.d(TAG, "Start listening for wake word.");
                    } else {
                        stopListening();
                        Log.d(TAG, "Stop listening for wake word.");
                    }
                } else if ("com.amazon.alexa.sdl.IS_SYNC_COMPATIBLE".equals(s)) {
                    if (sharedPreferences.getBoolean(s, true)) {
                        startListeningIfPossible();
                        Log.d(TAG, "Start listening for wake word.");
                    } else {
                        stopListening();
                        Log.d(TAG, "Stop listening for wake word.");
                    }
                } else if ("loginStatus".equals(s)) {
                    if (sharedPreferences.getBoolean(s, false)) {
                        startListeningIfPossible();
                        Log.d(TAG, "Start listening for wake word.");
                    } else {
                        stopListening();
                        Log.d(TAG, "Stop listening for wake word.");
                    }
                } else if ("version-code".equals(s)) {
                    // This checks the version string stored under this key, whereas
                    // startListeningIfPossible checks Constants.CURRENT_VERSION.
                    if (!VersionManagementUtils.isAppUpdateRequired(
                            sharedPreferences.getString(s, null), sharedPreferences)) {
                        startListeningIfPossible();
                        Log.d(TAG, "Start listening for wake word.");
                    } else {
                        stopListening();
                        Log.d(TAG, "Stop listening for wake word.");
                    }
                }
            }
        };
        mPreferenceHelper
                .getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * Any appUpdateRequired broadcast stops the detector, whatever its extras contain.
     */
    private void setupRequiredAppUpdateStateLocalBroadcastReceiver() {
        BroadcastReceiver appUpdateStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Critical: Sync App requires update");
                stopListening();
            }
        };
        mLocalBroadcaster.registerReceiver(appUpdateStatusReceiver,
                new IntentFilter("appUpdateRequired"));
    }
    /**
     * Lifts the utterance block and retries a start, which may still be refused by its other
     * conditions.
     */
    public synchronized void alexaFinishedSpeaking() {
        mShouldBlockForUtterance = false;
        startListeningIfPossible();
    }

    /**
     * Each call starts a new thread, and the caller does not wait for the scan to finish.
     */
    public void checkForWakeWordInUtterance(final byte[] alexaSpeech) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Live detection is stopped and the mic-in-use flag cleared before the detector is
                // fed recorded speech.
                stopListening();
                // The bytes are read as 16-bit samples in the device's native byte order.
                ByteBuffer alexaSpeechBuffer = ByteBuffer.wrap(alexaSpeech).order(ByteOrder.nativeOrder());
                // Both flags are set together under the monitor, so readers of
                // shouldBlockForUtterance and setDoesUtteranceContainWW share one lock with this
                // thread.
                synchronized (PryonWakeWordController.this) {
                    mShouldBlockForUtterance = true;
                    mDoesUtteranceContainWW = false;
                }
                PryonLite2000 pryon = mDetector.getPryonLite();
                // Audio is pushed in chunks of exactly one detector frame.
                int bufferSize = pryon.getSamplesPerFrame();
                short[] delegateBuffer = new short[alexaSpeech.length / BYTES_PER_SHORT];
                alexaSpeechBuffer.asShortBuffer().get(delegateBuffer);

                Log.d(TAG, "Downsample Alexa speech audio from 24kHz to 16kHz");
                delegateBuffer = downsample24kHzto16kHz(delegateBuffer);

                int lower = 0;
                try {
                    // Only whole frames are pushed: with a frame of 160 and 500 samples, frames
                    // start at 0, 160 and 320, and the last 20 samples are never pushed.
                    while (lower + bufferSize <= delegateBuffer.length) {
                        short[] currentPiece = Arrays.copyOfRange(delegateBuffer, lower, lower + bufferSize);
                        int errCode = pryon.pushAudio(currentPiece);
                        // A nonzero code ends the loop through the catch below, but the flags are
                        // still settled and a restart is still attempted afterwards.
                        if (errCode != 0) {
                            throw new IOException("Failed to push audio samples to Pryon. Error code = " + errCode);
                        }
                        lower = lower + bufferSize;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to push audio samples to Pryon Wake Word Detector.", e);
                }
                // If a wake word was reported during the scan, the block is kept until
                // alexaFinishedSpeaking; otherwise it is lifted here.
                synchronized (PryonWakeWordController.this) {
                    if (!mDoesUtteranceContainWW) {
                        mShouldBlockForUtterance = false;
                    }
                }
                // Resume listening in case the wake word was not detected in the utterance.
                startListeningIfPossible();
                Log.d(TAG, "Finished checking for wake word in Alexa utterance");
            }
        }).start();
    }

    /**
     * Synchronized so the worker's read of this flag after pushing frames sees the value set here.
     */
    public synchronized void setDoesUtteranceContainWW(boolean doesContain) {
        mDoesUtteranceContainWW = doesContain;
    }
    /**
     * Not synchronized; the volatile field makes the value visible across threads. Setting it to
     * true only stops future starts and does not stop a detector that is already running.
     */
    public void setShouldBlockDetector(boolean mShouldBlockDetector) {
        this.mShouldBlockDetector = mShouldBlockDetector;
    }
    public boolean shouldBlockDetector() {
        return this.mShouldBlockDetector;
    }
    /**
     * Read under the same monitor the scanning thread uses to update the flag.
     */
    public synchronized boolean shouldBlockForUtterance() {
        return mShouldBlockForUtterance;
    }

    public synchronized void startListeningIfPossible() {
        // Returns early so a running detector is not started twice and the mic-in-use flag is not
        // set again. Synchronized, so callers on other threads can't both pass this check.
        if (mDetector.isActive()) {
            return;
        }
        if (shouldBlockDetector()) {
            return;
        }
        // Microphone focus is checked before any preference or observable is read.
        if (!mMicrophoneStatusTracker.hasMicrophoneFocus()) {
            return;
        }

        // Uses the last audio state the observable fired, not a fresh query.
        final boolean streamAudible = mAudioStateController.getAudioStateObservable().getLastDataFired().equals(AudioStateController.AudioState.AUDIBLE);
        final boolean micPermission = mPermissionsHelper.hasPermission(mContext, Manifest.permission.RECORD_AUDIO);
        final SharedPreferences prefs = mPreferenceHelper.getDefaultSharedPreferences(mContext);
        final boolean isEnabled = prefs.getBoolean("menu_wakeword", false);
        final boolean isSyncVersionCompatible = prefs.getBoolean(
                "com.amazon.alexa.sdl.IS_SYNC_COMPATIBLE", true);
        final boolean isLoggedIn = prefs.getBoolean("loginStatus", false);
        final boolean isUpdateRequired =
                VersionManagementUtils.isAppUpdateRequired(Constants.CURRENT_VERSION, prefs);
        // The SDL state and call state are Boolean values from observables and are unboxed here.
        final boolean isSDLConnected = mConnectionController.getSdlConnectionObservable().getLastDataFired();
        final boolean isMicAvailable = mMicrophoneStatusTracker.isMicAvailable();
        final boolean isUserInCallOrBeingCalled = mUserIsInCallOrBeingCalled.getLastDataFired();
        Log.d(TAG, String.format("isSignedIn: %b, isStreamAudible: %b, hasMicPermission: %b, " +
                        "isWakeWordEnabled: %b, isSyncCompatible: %b, " +
                        "isUpdateRequired: %b, isSdlConnected %b, isMicAvailable %b, " +
                        "isUserInCallOrBeingCalled %b",
                isLoggedIn, streamAudible, micPermission, isEnabled, isSyncVersionCompatible,
                isUpdateRequired, isSDLConnected, isMicAvailable, isUserInCallOrBeingCalled));
        // All nine conditions must hold; otherwise the method returns without changes, leaving the
        // detector stopped.
        if (isLoggedIn && streamAudible && micPermission && isEnabled &&
                isSyncVersionCompatible && !isUpdateRequired && isSDLConnected && isMicAvailable
                && !isUserInCallOrBeingCalled) {
            // The detector is started first and then the microphone is marked in use, the reverse
            // of the order in stopListening.
            mDetector.start();
            mMicrophoneStatusTracker.setMicInUse(true);
        }
    }
    /**
     * Runs without any check or lock, so it can be called when the detector is already stopped; it
     * always clears the mic-in-use flag.
     */
    public void stopListening() {
        mDetector.stop();
        mMicrophoneStatusTracker.setMicInUse(false);
    }
}
