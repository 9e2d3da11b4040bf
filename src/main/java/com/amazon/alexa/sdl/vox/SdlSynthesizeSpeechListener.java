package com.amazon.alexa.sdl.vox;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.SdlApplicationManager;
import com.amazon.alexa.sdl.common.LocalBroadcaster;
import com.amazon.alexa.sdl.vox.wakeword.PryonWakeWordController;
import com.amazon.alexa.voice.superbowl.plugins.SpeechSynthesizerPlugin;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Bridges speech output to the app: the speaking state goes to SdlApplicationManager, the status is
 * sent as a local broadcast, and the spoken audio is checked for the wake word so that the
 * assistant's own voice does not trigger the detector.
 */
public class SdlSynthesizeSpeechListener implements SpeechSynthesizerPlugin.SynthesizeSpeechListener {
    private static final String TAG = SdlSynthesizeSpeechListener.class.getSimpleName();

    /**
     * Action of the local broadcast sent on every speech status change.
     */
    public static final String SPEECH_SYNTHESIS_STATUS_ACTION =
            "com.amazon.alexa.sdl.vox.SPEECH_SYNTHESIS_STATUS";

    /**
     * Extra of that broadcast holding a {@link SpeechSynthesisMessage}.
     */
    public static final String DETAILS_EXTRA = "DETAILS";

    /**
     * The states of one utterance.
     */
    public enum SpeechSynthesisStatus {
        STARTED,
        COMPLETED,
        CANCELLED,
        FAILED
    }

    /**
     * What the status broadcast carries.
     */
    public static class SpeechSynthesisMessage implements Serializable {
        private static final long serialVersionUID = 1L;

        private final SpeechSynthesisStatus mStatus;

        /**
         * @param status the utterance's new status
         */
        public SpeechSynthesisMessage(@NonNull SpeechSynthesisStatus status) {
            mStatus = Preconditions.checkNotNull(status);
        }

        /**
         * @return the utterance's new status
         */
        public SpeechSynthesisStatus getStatus() {
            return mStatus;
        }

        @Override
        public String toString() {
            return "SpeechSynthesisMessage{status=" + mStatus + '}';
        }
    }

    private final SdlApplicationManager mApplicationManager;
    private final PryonWakeWordController mWakeWordController;
    private final LocalBroadcaster mLocalBroadcaster;

    /**
     * @param applicationManager told when speaking starts and ends
     * @param wakeWordController checks the spoken audio for the wake word
     * @param localBroadcaster sends the status broadcast
     */
    public SdlSynthesizeSpeechListener(@NonNull SdlApplicationManager applicationManager,
                                       @NonNull PryonWakeWordController wakeWordController,
                                       @NonNull LocalBroadcaster localBroadcaster) {
        mApplicationManager = Preconditions.checkNotNull(applicationManager);
        mWakeWordController = Preconditions.checkNotNull(wakeWordController);
        mLocalBroadcaster = Preconditions.checkNotNull(localBroadcaster);
    }

    /**
     * The audio is checked for the wake word before it is heard.
     */
    @Override
    public void onSynthesizeSpeechStarted(byte[] audio) {
        mWakeWordController.checkForWakeWordInUtterance(audio);
        mApplicationManager.alexaStartedSpeaking();
        broadcast(SpeechSynthesisStatus.STARTED);
    }

    @Override
    public void onSynthesizeSpeechCompleted() {
        finished(SpeechSynthesisStatus.COMPLETED);
    }

    @Override
    public void onSynthesizeSpeechCancelled() {
        finished(SpeechSynthesisStatus.CANCELLED);
    }

    @Override
    public void onSynthesizeSpeechFailed(Throwable throwable) {
        finished(SpeechSynthesisStatus.FAILED);
    }

    private void finished(SpeechSynthesisStatus status) {
        mApplicationManager.alexaFinishedSpeaking();
        mWakeWordController.alexaFinishedSpeaking();
        broadcast(status);
    }

    private void broadcast(SpeechSynthesisStatus status) {
        final Intent intent = new Intent(SPEECH_SYNTHESIS_STATUS_ACTION);
        intent.putExtra(DETAILS_EXTRA, new SpeechSynthesisMessage(status));
        mLocalBroadcaster.broadcast(intent);
    }
}
