/*
 * Bridges speech-recognizer callbacks to the SDL app, the microphone and the wake-word detector.
 * When recognition starts, it reports listening, stops and blocks wake-word detection, and starts
 * recording into the shared audio consumer. Each ending callback reports the processing state,
 * stops recording and clears the button-pressed state. After recording has stopped, a shared
 * runnable unblocks and restarts wake-word detection. A count of started recognitions lets a
 * cancel tear down only when no other started recognition is still counted.
 */
package com.amazon.alexa.sdl.vox;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.ButtonPressedState;
import com.amazon.alexa.sdl.MicrophoneControllerFactory;
import com.amazon.alexa.sdl.SdlApplicationManager;
import com.amazon.alexa.sdl.SdlAudioConsumer;
import com.amazon.alexa.sdl.vox.wakeword.PryonWakeWordController;
import com.amazon.alexa.voice.superbowl.plugins.SpeechRecognizerPlugin;
import com.google.common.base.Preconditions;

public class SdlRecognizeSpeechListener implements SpeechRecognizerPlugin.RecognizeSpeechListener {
    private static final String TAG = SdlRecognizeSpeechListener.class.getSimpleName();

    /**
     * Pause applied before listening starts when the user holds to talk; it blocks the calling
     * thread for this many milliseconds.
     */
    private static final int SLEEP_TIME_MILLIS = 500;

    private final SdlApplicationManager mApplicationManager;
    private final MicrophoneControllerFactory mMicrophoneControllerFactory;
    private final SdlAudioConsumer mAudioConsumer;
    private final PryonWakeWordController mWakeWordController;
    private final ButtonPressedState mButtonPressedState;
    /**
     * Handed to stopRecordingThenExecute so that unblocking and restarting wake-word detection
     * happen after the microphone stops, not alongside it.
     */
    private final Runnable mStartWakeWordDetectionRunnable;
    /**
     * Recognitions started and not yet ended: each start adds one, and each cancel, complete and
     * fail callback subtracts one.
     */
    private int mActiveSpeeches;

    public SdlRecognizeSpeechListener(@NonNull SdlApplicationManager applicationManager,
                                      @NonNull MicrophoneControllerFactory microphoneControllerFactory,
                                      @NonNull SdlAudioConsumer audioConsumer,
                                      @NonNull PryonWakeWordController wakeWordController,
                                      @NonNull ButtonPressedState buttonPressedState) {
        mApplicationManager = Preconditions.checkNotNull(applicationManager);
        mMicrophoneControllerFactory = Preconditions.checkNotNull(microphoneControllerFactory);
        mAudioConsumer = Preconditions.checkNotNull(audioConsumer);
        mWakeWordController = Preconditions.checkNotNull(wakeWordController);
        mButtonPressedState = Preconditions.checkNotNull(buttonPressedState);

        mStartWakeWordDetectionRunnable = new Runnable() {
            @Override
            public void run() {
                mWakeWordController.setShouldBlockDetector(false);
                mWakeWordController.startListeningIfPossible();
            }
        };

        mActiveSpeeches = 0;
    }

    @Override
    public void onRecognizeSpeechCancelled() {
        // Decrements, then tests: with two overlapping starts, the first cancel drops the count
        // from 2 to 1 and returns early, leaving recording running; the second drops it to 0 and
        // falls through to the teardown.
        if (--mActiveSpeeches > 0) {
            return;
        }

        mApplicationManager.alexaFinishedProcessing();
        mMicrophoneControllerFactory.getMicrophoneController().
                stopRecordingThenExecute(mStartWakeWordDetectionRunnable);
        mButtonPressedState.setButtonNotPressed();
    }

    @Override
    public void onRecognizeSpeechCompleted() {
        // Unlike cancel, completion tears down whatever count remains.
        mActiveSpeeches--;
        mApplicationManager.alexaFinishedProcessing();
        mMicrophoneControllerFactory.getMicrophoneController().
                stopRecordingThenExecute(mStartWakeWordDetectionRunnable);
        mButtonPressedState.setButtonNotPressed();
    }

    @Override
    public void onRecognizeSpeechFailed(Throwable throwable) {
        mActiveSpeeches--;
        // Same teardown as completion, but the error is forwarded to the application manager.
        mApplicationManager.alexaFinishedProcessingWithError(throwable);
        mMicrophoneControllerFactory.getMicrophoneController().
                stopRecordingThenExecute(mStartWakeWordDetectionRunnable);
        mButtonPressedState.setButtonNotPressed();
    }

    @Override
    public void onRecognizeSpeechPrepare(SpeechRecognizerPlugin.OnPrepareListener onPrepareListener) {
        // Proceeds at once; no preparation is done before recognition.
        onPrepareListener.proceed();
    }

    @Override
    public void onRecognizeSpeechRecordingCompleted() {
        // Recording is done but the reply is still pending, so processing is reported as started;
        // the count is left alone because the recognition has not ended yet.
        mApplicationManager.alexaStartedProcessing();
        mMicrophoneControllerFactory.getMicrophoneController().
                stopRecordingThenExecute(mStartWakeWordDetectionRunnable);
        mButtonPressedState.setButtonNotPressed();
    }

    @Override
    public void onRecognizeSpeechStarted(boolean isHoldingToTalk) {
        mActiveSpeeches++;

        if (isHoldingToTalk) {
            // Delay the start of recording while holding to talk.
            try {
                Thread.sleep(SLEEP_TIME_MILLIS);
            } catch (InterruptedException ex) {
                // intentional no-op
            }
        }

        // Wake-word detection is stopped and blocked before recording begins, and it stays blocked
        // until the stop-recording runnable clears the block.
        mApplicationManager.alexaStartedListening();
        mWakeWordController.stopListening();
        mWakeWordController.setShouldBlockDetector(true);
        mMicrophoneControllerFactory.getMicrophoneController().startRecording(mAudioConsumer);
    }

    @VisibleForTesting
    Runnable peekAtStartWakeWordDetectionRunnableForTesting() {
        return mStartWakeWordDetectionRunnable;
    }
}
