/*
 * Stand-in for the voice SDK's wake-word detector wrapper (com.amazon.alexa.voice.pryon.asr), which is
 * not served. While active it captures the phone's microphone with android.media.AudioRecord (16 kHz,
 * mono, PCM16) on its own thread and feeds the stand-in engine PryonLite2000 one 10 ms frame at a time.
 * Reads are paced to real time, since a microphone delivers audio no faster than that.
 */
package com.amazon.alexa.voice.pryon.asr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.amazon.PryonLite2000;

/**
 * Runs the wake-word engine over the phone microphone between {@link #start()} and {@link #stop()}.
 */
public class PryonWakeWordDetectorCompat {
    private static final String TAG = PryonWakeWordDetectorCompat.class.getSimpleName();
    private static final int SAMPLE_RATE_HZ = 16000;
    private static final long JOIN_TIMEOUT_MS = 1000;

    private final PryonLite2000 mPryonLite;
    /** The thread capturing now; null when stopped. A capture thread runs while it is this one. */
    private volatile Thread mCaptureThread;

    /**
     * Creates a detector with its own engine.
     */
    public PryonWakeWordDetectorCompat() {
        this(new PryonLite2000());
    }

    /**
     * Creates a detector around the given engine.
     */
    public PryonWakeWordDetectorCompat(PryonLite2000 pryonLite) {
        mPryonLite = pryonLite;
    }

    /**
     * Sets where the engine reports detections.
     */
    public void setPryonLiteCallbacks(PryonLite2000.Callbacks callbacks) {
        mPryonLite.setCallbacks(callbacks);
    }

    /**
     * @return the engine, e.g. to push other audio through it while the detector is stopped
     */
    public PryonLite2000 getPryonLite() {
        return mPryonLite;
    }

    /**
     * @return true between start() and stop() (or until the microphone fails)
     */
    public boolean isActive() {
        return mCaptureThread != null;
    }

    /**
     * Starts capturing from the microphone; does nothing when already active.
     */
    public synchronized void start() {
        if (mCaptureThread != null) {
            return;
        }
        mPryonLite.reset();
        final Thread thread = new Thread(this::captureLoop, TAG);
        mCaptureThread = thread;
        thread.start();
    }

    /**
     * Stops capturing and waits (briefly) for the capture thread to end.
     */
    public void stop() {
        final Thread thread;
        synchronized (this) {
            thread = mCaptureThread;
            mCaptureThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mPryonLite.reset();
    }

    private boolean isCapturing() {
        return mCaptureThread == Thread.currentThread();
    }

    private void captureLoop() {
        final int frameSamples = mPryonLite.getSamplesPerFrame();
        final int bufferBytes = Math.max(frameSamples * 2 * 10, AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            record.startRecording();
            final short[] frame = new short[frameSamples];
            final long startedAt = System.currentTimeMillis();
            long framesRead = 0;
            while (isCapturing()) {
                int filled = 0;
                while (filled < frameSamples && isCapturing()) {
                    final int read = record.read(frame, filled, frameSamples - filled);
                    if (read < 0) {
                        Log.e(TAG, "Microphone read failed: " + read);
                        return;
                    }
                    if (read == 0) {
                        Thread.sleep(5);
                    }
                    filled += read;
                }
                if (!isCapturing()) {
                    break;
                }
                mPryonLite.pushAudio(frame);
                framesRead++;
                final long aheadMs = framesRead * frameSamples * 1000L / SAMPLE_RATE_HZ
                        - (System.currentTimeMillis() - startedAt);
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.e(TAG, "Microphone capture failed", e);
        } finally {
            synchronized (this) {
                if (isCapturing()) {
                    mCaptureThread = null;
                }
            }
            if (record != null) {
                try {
                    record.stop();
                } catch (IllegalStateException e) {
                    // never started
                }
                record.release();
            }
        }
    }
}
