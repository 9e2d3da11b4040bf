/*
 * Stand-in for the voice SDK's speech recognizer plugin (com.amazon.alexa.voice.superbowl.plugins, not
 * served). It runs one recognition at a time: asks its listener to prepare, tells it that recording
 * started, hands the microphone audio to a request (the app's client sends it as a Recognize event),
 * reports when the audio ends (end of speech, StopCapture, or the microphone closing) and then whether
 * the recognition completed, failed or was cancelled. A cancellation is reported later on the main
 * thread, after the work that asked for it, and a cancelled recognition's audio fails rather than ends,
 * so that its request can't complete.
 */
package com.amazon.alexa.voice.superbowl.plugins;

import android.os.Handler;
import android.os.Looper;

import com.amazon.alexa.voice.core.AudioSource;

import java.io.IOException;

/**
 * Drives the listener through one recognition per {@link #recognize} call.
 */
public class SpeechRecognizerPlugin {

    /**
     * Hears the steps of a recognition.
     */
    public interface RecognizeSpeechListener {
        /** The recognition was cancelled. */
        void onRecognizeSpeechCancelled();

        /** The service answered the recognition. */
        void onRecognizeSpeechCompleted();

        /**
         * The recognition failed.
         *
         * @param throwable why
         */
        void onRecognizeSpeechFailed(Throwable throwable);

        /**
         * A recognition is about to start; the listener calls proceed() when ready.
         *
         * @param onPrepareListener continues the recognition
         */
        void onRecognizeSpeechPrepare(OnPrepareListener onPrepareListener);

        /** No more audio will be taken for this recognition. */
        void onRecognizeSpeechRecordingCompleted();

        /**
         * Audio is now being taken.
         *
         * @param isHoldingToTalk true while a talk button is held
         */
        void onRecognizeSpeechStarted(boolean isHoldingToTalk);
    }

    /**
     * Lets a prepared recognition go on.
     */
    public interface OnPrepareListener {
        /** Continue the recognition. */
        void proceed();
    }

    /**
     * Sends the recognition's audio to the service.
     */
    public interface RecognizeRequest {
        /**
         * Sends the audio, blocking until it has ended and the answer has been read.
         *
         * @param audio the audio; read() returns -1 once capture has ended
         * @return the work that handles the answer, run after the listener hears "completed"
         * @throws Exception when sending or reading the answer failed
         */
        Runnable send(AudioSource audio) throws Exception;
    }

    private final RecognizeSpeechListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Capture mCapture;

    /**
     * @param listener hears the recognition steps
     */
    public SpeechRecognizerPlugin(RecognizeSpeechListener listener) {
        mListener = listener;
    }

    /**
     * Runs one recognition on the calling thread.
     *
     * @param audio the microphone audio
     * @param isHoldingToTalk passed on to onRecognizeSpeechStarted
     * @param request sends the audio
     */
    public void recognize(AudioSource audio, final boolean isHoldingToTalk, final RecognizeRequest request) {
        final Capture capture = new Capture(audio);
        mCapture = capture;
        final boolean[] proceeded = new boolean[1];
        mListener.onRecognizeSpeechPrepare(() -> proceeded[0] = true);
        if (!proceeded[0] || capture.mCancelled) {
            capture.closeQuietly();
            mCapture = null;
            mMainHandler.post(mListener::onRecognizeSpeechCancelled);
            return;
        }
        mListener.onRecognizeSpeechStarted(isHoldingToTalk);
        try {
            final Runnable answer = request.send(capture);
            capture.endCapture();
            if (capture.mCancelled) {
                mMainHandler.post(mListener::onRecognizeSpeechCancelled);
                return;
            }
            mListener.onRecognizeSpeechCompleted();
            answer.run();
        } catch (Exception e) {
            capture.endCapture();
            if (capture.mCancelled) {
                mMainHandler.post(mListener::onRecognizeSpeechCancelled);
            } else {
                mListener.onRecognizeSpeechFailed(e);
            }
        } finally {
            if (mCapture == capture) {
                mCapture = null;
            }
        }
    }

    /**
     * Ends the audio of the recognition in progress (e.g. on StopCapture); its answer is still
     * awaited.
     */
    public void stopCapture() {
        final Capture capture = mCapture;
        if (capture != null) {
            capture.endCapture();
        }
    }

    /**
     * Cancels the recognition in progress: its audio ends and it is reported as cancelled.
     */
    public void cancel() {
        final Capture capture = mCapture;
        if (capture != null) {
            capture.mCancelled = true;
            capture.endCapture();
        }
    }

    /**
     * The audio as the request sees it: it ends when the microphone audio ends or capture is
     * stopped, and the listener hears "recording completed" exactly once.
     */
    private final class Capture implements AudioSource {
        private final AudioSource mSource;
        private volatile boolean mCancelled;
        private boolean mEnded;

        Capture(AudioSource source) {
            mSource = source;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            synchronized (this) {
                if (mEnded) {
                    return ended();
                }
            }
            final int read = mSource.read(buffer, offset, length);
            if (read < 0) {
                endCapture();
                return ended();
            }
            synchronized (this) {
                return mEnded ? ended() : read;
            }
        }

        private int ended() throws IOException {
            if (mCancelled) {
                throw new IOException("Recognition cancelled");
            }
            return -1;
        }

        @Override
        public void close() {
            endCapture();
        }

        void endCapture() {
            synchronized (this) {
                if (mEnded) {
                    return;
                }
                mEnded = true;
            }
            closeQuietly();
            mListener.onRecognizeSpeechRecordingCompleted();
        }

        void closeQuietly() {
            try {
                mSource.close();
            } catch (IOException e) {
                // nothing more to read either way
            }
        }
    }
}
