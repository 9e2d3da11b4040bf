package com.amazon.alexa.sdl.amazonalexaauto;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.connection.ConnectionController;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Preconditions;

/**
 * Tracks microphone readiness. Below Android 11 the mic is always treated as ready. On 11+ it
 * becomes ready when the app is ACTIVE while the SDL service is connected, and stays ready until
 * the SDL service disconnects.
 */
public class MicrophoneStatusTracker {
    private static final String TAG = MicrophoneStatusTracker.class.getSimpleName();
    /**
     * Used only for the short probe recording in isMicAvailable: 44100 Hz, mono, 16-bit PCM.
     */
    public static final int SAMPLE_RATE_IN_HZ = 44100;
    @VisibleForTesting Observable<Boolean> mMicReadyObservable;
    private boolean isMicInUse;
    private final ApplicationStateTracker mApplicationStateTracker;
    private final ConnectionController mConnectionController;
    @VisibleForTesting boolean mIsAndroid11OrHigher;
    private final Observable.OnObserved<Boolean> mSdlServiceConnectedLogic;
    @VisibleForTesting boolean mSdlServiceConnected;

    public MicrophoneStatusTracker(ConnectionController controller) {
        isMicInUse = false;
        mConnectionController = Preconditions.checkNotNull(controller);

        mApplicationStateTracker = ApplicationStateTracker.getInstance();
        mIsAndroid11OrHigher = Utilities.isAndroid11OrHigher();

        /*
         * If not on an android 11+ device, we should assume that we always have mic focus.  When the device is
         * running 11 or higher, we check the app state instead.
         */
        Boolean initialMicStatus = !mIsAndroid11OrHigher ||
                mApplicationStateTracker.getCurrentState() == ApplicationStateTracker.ApplicationState.ACTIVE;
        mMicReadyObservable = new Observable<>(initialMicStatus);

        if (mIsAndroid11OrHigher) {
            // The SDL listener and app-state listener are registered only on Android 11+. Below
            // that, mSdlServiceConnectedLogic stays null.
            mSdlServiceConnectedLogic = createSdlServiceListener();
            registerForAppOpenedUpdates();
        } else {
            mSdlServiceConnectedLogic = null;
            // The observable already holds true here. Firing it explicitly publishes the value to
            // subscribers.
            mMicReadyObservable.fire(true);
        }
    }

    private Observable.OnObserved<Boolean> createSdlServiceListener() {
        Observable.OnObserved<Boolean> observer = new Observable.OnObserved<Boolean>() {
            @Override
            public void notifyOf(Boolean sdlConnected) {
                // Null values are ignored and leave mSdlServiceConnected unchanged.
                if (sdlConnected == null) {
                    return;
                }

                // On a new SDL connection without mic focus while the app is active, force the mic ready
                if (sdlConnected && !getSdlServiceConnected()) {
                    // first ensure no mic focus, in which case we don't need to do anything else...
                    if (!hasMicrophoneFocus()) {
                        // minimally, the app activity needs to be active
                        if (mApplicationStateTracker.getCurrentState().equals(ApplicationStateTracker.ApplicationState.ACTIVE)) {
                            mMicReadyObservable.fire(true);
                        }
                    }
                }

                // the microphone is not ready once the SDL service disconnects
                if (!sdlConnected) {
                    // A disconnect always clears readiness, whatever the app state.
                    mMicReadyObservable.fire(false);
                }

                mSdlServiceConnected = sdlConnected;
            }
        };
        mConnectionController.getSdlConnectionObservable().subscribe(TAG, observer);
        return observer;
    }

    private void registerForAppOpenedUpdates() {
        mApplicationStateTracker.addListener(
                new ApplicationStateTracker.ApplicationStateChangeListener() {
                    @Override
                    public void onApplicationStateChanged(ApplicationStateTracker.ApplicationState newState) {
                        // if we don't have mic focus and the app is made active, fire true when the SDL service is connected
                        if (!hasMicrophoneFocus() && newState == ApplicationStateTracker.ApplicationState.ACTIVE) {
                            if (getSdlServiceConnected()) {
                                mMicReadyObservable.fire(true);
                            }
                        }
                    }
                });
    }

    @NonNull
    @VisibleForTesting
    AudioRecord getAudioRecord() {
        // Every call builds a new recorder, and the caller owns releasing it.
        return new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
    }

    public Observable<Boolean> getMicReadyObservable() {
        return mMicReadyObservable;
    }

    public boolean getSdlServiceConnected() {
        return mSdlServiceConnected;
    }

    public boolean hasMicrophoneFocus() {
        // if we're not on Android 11, we always assume mic focus
        if (!mIsAndroid11OrHigher) {
            return true;
        }

        return mMicReadyObservable.getLastDataFired();
    }

    /**
     * Checks whether the microphone can be acquired by briefly starting a recording.
     *
     * @return True if mic is available, else false.
     */
    public boolean isMicAvailable() {
        // first ensure we have focus
        if (!hasMicrophoneFocus()) {
            return false;
        }

        AudioRecord audioRecord = getAudioRecord();
        boolean result = true;
        try {
            // A recorder that is not stopped still goes through the start/stop probe, but the
            // result stays false.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                result = false;
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                result = false;
                audioRecord.stop();
            }
            audioRecord.stop();
        } catch (IllegalStateException e) {
            return false;
        }
        finally {
            audioRecord.release();
        }
        return result;
    }

    public boolean isMicInUse() {
        return isMicInUse;
    }

    public void setMicInUse(boolean micInUse) {
        isMicInUse = micInUse;
    }

    /*** Below items are for testing ***/

    @VisibleForTesting
    Observable.OnObserved<Boolean> peekAtSdlServiceConnectedLogic() {
        return mSdlServiceConnectedLogic;
    }

    /**
     * Unlike the public constructor, this one always registers both listeners, whatever
     * isAndroid11 says. checkNotNull on the primitive flag always passes.
     */
    @VisibleForTesting
    public MicrophoneStatusTracker(   ConnectionController controller,
                                      boolean isAndroid11,
                                      ApplicationStateTracker applicationStateTracker,
                                      Observable<Boolean> micReadyObservable) {
        mConnectionController = Preconditions.checkNotNull(controller);
        mIsAndroid11OrHigher = Preconditions.checkNotNull(isAndroid11);
        mApplicationStateTracker = Preconditions.checkNotNull(applicationStateTracker);
        mMicReadyObservable = Preconditions.checkNotNull(micReadyObservable);

        mSdlServiceConnected = false;
        mSdlServiceConnectedLogic = createSdlServiceListener();
        registerForAppOpenedUpdates();
    }
}
