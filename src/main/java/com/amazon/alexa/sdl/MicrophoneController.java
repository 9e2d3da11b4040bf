package com.amazon.alexa.sdl;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.smartdevicelink.proxy.rpc.OnAudioPassThru;

import java.util.ArrayList;
import java.util.List;

/**
 * Records from the head unit's microphone: PerformAudioPassThru starts a recording, the audio of
 * each OnAudioPassThru goes to the consumer, and EndAudioPassThru stops it. The recording ends when
 * the head unit answers PerformAudioPassThru.
 */
public class MicrophoneController {
    private static final String TAG = MicrophoneController.class.getSimpleName();

    /**
     * 16 kHz, 16-bit mono PCM: the format the recognizer takes.
     */
    private static final int SAMPLING_RATE = 16000;
    private static final int BITS_PER_SAMPLE = 16;

    private final SdlRequestClient mRequestClient;
    private Optional<SdlAudioConsumer> mConsumer = Optional.absent();
    private Optional<ListenableFuture<Void>> mRecording = Optional.absent();
    private final List<Runnable> mAfterStop = new ArrayList<>();
    private boolean mEndRequested;

    /**
     * @param requestClient sends the audio pass-through requests.
     */
    public MicrophoneController(SdlRequestClient requestClient) {
        mRequestClient = Preconditions.checkNotNull(requestClient);
    }

    /**
     * Starts recording from the head unit; its audio goes to the consumer until recording ends.
     * A recording already running keeps going, with its audio now going to this consumer.
     *
     * @param consumer takes the audio, and is told when recording ends.
     */
    public synchronized void startRecording(SdlAudioConsumer consumer) {
        mConsumer = Optional.of(Preconditions.checkNotNull(consumer));
        if (mRecording.isPresent()) {
            return;
        }
        final ListenableFuture<Void> recording =
                mRequestClient.performAudioPassThru(SAMPLING_RATE, BITS_PER_SAMPLE);
        mRecording = Optional.of(recording);
        Futures.addCallback(recording, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onRecordingEnded(recording);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, "Audio pass-through failed", t);
                onRecordingEnded(recording);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Asks the head unit to end the recording (once); nothing happens when none is running.
     */
    public synchronized void stopRecording() {
        requestEnd();
    }

    /**
     * Stops the recording and runs the task once it has ended, or right away when none is running.
     *
     * @param task what to run.
     */
    public void stopRecordingThenExecute(Runnable task) {
        synchronized (this) {
            if (mRecording.isPresent()) {
                mAfterStop.add(task);
                requestEnd();
                return;
            }
        }
        task.run();
    }

    /**
     * Forgets any recording, its consumer and the tasks waiting for it to end (a new connection
     * starts with none).
     */
    public synchronized void clearRecordingState() {
        mRecording = Optional.absent();
        mEndRequested = false;
        mConsumer = Optional.absent();
        mAfterStop.clear();
    }

    /**
     * Passes recorded audio to the consumer while recording.
     *
     * @param notification a chunk of audio from the head unit.
     */
    public void didRecordAudio(OnAudioPassThru notification) {
        Optional<SdlAudioConsumer> consumer;
        synchronized (this) {
            consumer = mRecording.isPresent() ? mConsumer : Optional.<SdlAudioConsumer>absent();
        }
        if (consumer.isPresent() && notification.getAPTData() != null) {
            consumer.get().didRecordAudio(notification.getAPTData());
        }
    }

    /** Asks the head unit once per recording to end it. */
    private synchronized void requestEnd() {
        if (mRecording.isPresent() && !mEndRequested) {
            mEndRequested = true;
            mRequestClient.endAudioPassThru();
        }
    }

    private void onRecordingEnded(ListenableFuture<Void> recording) {
        Optional<SdlAudioConsumer> consumer;
        List<Runnable> afterStop;
        synchronized (this) {
            if (!mRecording.isPresent() || mRecording.get() != recording) {
                return;
            }
            mRecording = Optional.absent();
            mEndRequested = false;
            consumer = mConsumer;
            mConsumer = Optional.absent();
            afterStop = new ArrayList<>(mAfterStop);
            mAfterStop.clear();
        }
        if (consumer.isPresent()) {
            consumer.get().didStopRecording();
        }
        for (Runnable task : afterStop) {
            task.run();
        }
    }
}
