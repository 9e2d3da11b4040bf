/*
 * Stand-in for the voice SDK's voice activity detector base class (com.amazon.blueshift ... AbstractVAD),
 * which is not served. It does real, plain energy-based speech detection on 16-bit PCM frames: a frame
 * is speech when its RMS level is at least MIN_SPEECH_RMS and at least (threshold x 10 dB) above a
 * tracked noise floor. The noise floor follows quiet frames down at once and drifts up slowly, so a
 * steady background sound stops counting as speech after a while.
 */
package com.amazon.blueshift.bluefront.android.vad;

import java.io.Closeable;

/**
 * Energy-based speech/non-speech decision per PCM16 frame. Subclasses add their own state machine.
 */
public abstract class AbstractVAD implements Closeable {
    /** Lowest RMS level (of 32768) that can count as speech: about -36 dBFS. */
    private static final double MIN_SPEECH_RMS = 500.0;
    /** Lowest value the noise floor can take, so digital silence does not make it zero. */
    private static final double MIN_NOISE_RMS = 50.0;
    /** Share of the difference the noise floor moves up per frame louder than it. */
    private static final double NOISE_RISE_RATE = 0.0005;
    /** Decibels above the noise floor per unit of threshold. */
    private static final double DB_PER_THRESHOLD_UNIT = 10.0;

    private double mNoiseFloorRms = MIN_NOISE_RMS;
    private float mThreshold = 1.0f;
    private volatile boolean mClosed;

    /**
     * Sets how far above the noise floor a frame must be to count as speech, in units of 10 dB.
     *
     * @param threshold 1.0 means 10 dB above the noise floor.
     */
    public void setThreshold(float threshold) {
        mThreshold = threshold;
    }

    /**
     * Decides whether one frame (usually 10 ms) holds speech.
     *
     * @param samples the frame's 16-bit samples
     * @param sampleRate the sample rate in Hz (the decision does not depend on it)
     * @return true when the frame's energy says speech
     */
    public boolean isSpeech(short[] samples, int sampleRate) {
        if (mClosed || samples.length == 0) {
            return false;
        }
        double sumOfSquares = 0;
        for (short sample : samples) {
            sumOfSquares += (double) sample * sample;
        }
        final double rms = Math.sqrt(sumOfSquares / samples.length);
        final double speechLevel = Math.max(MIN_SPEECH_RMS,
                mNoiseFloorRms * Math.pow(10.0, mThreshold * DB_PER_THRESHOLD_UNIT / 20.0));
        final boolean speech = rms >= speechLevel;
        if (rms < mNoiseFloorRms) {
            mNoiseFloorRms = Math.max(MIN_NOISE_RMS, rms);
        } else {
            mNoiseFloorRms += (rms - mNoiseFloorRms) * NOISE_RISE_RATE;
        }
        return speech;
    }

    /**
     * After close every frame counts as non-speech.
     */
    @Override
    public void close() {
        mClosed = true;
    }
}
