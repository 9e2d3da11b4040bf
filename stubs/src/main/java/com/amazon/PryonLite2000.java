/*
 * Stand-in for the PryonLite wake-word engine (com.amazon.PryonLite2000, a native library that is not
 * served). Nothing served here detects a real wake word, so this plain engine reports a detection for a
 * fixed energy pattern instead of a spoken word:
 *
 *   16 kHz PCM16 audio in frames of 160 samples (10 ms). A frame is LOUD when its RMS level is at least
 *   6000 (of 32768). A detection is reported when the audio holds a loud burst of 10 to 60 frames
 *   (100-600 ms), then 5 to 40 frames (50-400 ms) that are not loud, then a second loud burst; the
 *   detection fires at the 10th loud frame (100 ms) of the second burst. Any other sound is ignored.
 *
 * A run or test that wants "the wake word" writes two such bursts (for example two 200 ms tones of
 * amplitude 16000 with 150 ms of silence between them).
 */
package com.amazon;

/**
 * Wake-word engine fed frame by frame through {@link #pushAudio(short[])}.
 */
public class PryonLite2000 {
    /** Returned by pushAudio for a frame that is not exactly one frame long. */
    public static final int ERROR_BAD_FRAME = -2;
    /** The only keyword this engine reports. */
    public static final String KEYWORD = "ALEXA";

    private static final int SAMPLES_PER_FRAME = 160;
    private static final double LOUD_RMS = 6000.0;
    private static final int MIN_BURST_FRAMES = 10;
    private static final int MAX_FIRST_BURST_FRAMES = 60;
    private static final int MIN_GAP_FRAMES = 5;
    private static final int MAX_GAP_FRAMES = 40;

    /**
     * Receives the engine's results.
     */
    public interface Callbacks {
        /**
         * Called on the thread that pushed the audio when the wake-word pattern was found.
         *
         * @param keyword the keyword found ({@link #KEYWORD})
         */
        void wakeWordDetected(String keyword);
    }

    private Callbacks mCallbacks;
    private int mFirstBurstFrames;
    private int mGapFrames;
    private int mSecondBurstFrames;
    private boolean mInGap;
    private boolean mInSecondBurst;

    /**
     * Sets where detections go; null drops them.
     */
    public synchronized void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * @return the number of samples pushAudio takes at a time (10 ms at 16 kHz)
     */
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /**
     * Forgets any partly seen pattern, as at the start of a new audio stream.
     */
    public synchronized void reset() {
        mFirstBurstFrames = 0;
        mGapFrames = 0;
        mSecondBurstFrames = 0;
        mInGap = false;
        mInSecondBurst = false;
    }

    /**
     * Feeds one frame of 16 kHz mono samples.
     *
     * @param frame exactly {@link #getSamplesPerFrame()} samples
     * @return 0 on success, {@link #ERROR_BAD_FRAME} when the frame has the wrong length
     */
    public int pushAudio(short[] frame) {
        if (frame == null || frame.length != SAMPLES_PER_FRAME) {
            return ERROR_BAD_FRAME;
        }
        double sumOfSquares = 0;
        for (short sample : frame) {
            sumOfSquares += (double) sample * sample;
        }
        final boolean loud = Math.sqrt(sumOfSquares / frame.length) >= LOUD_RMS;
        final Callbacks detected;
        synchronized (this) {
            detected = step(loud) ? mCallbacks : null;
        }
        if (detected != null) {
            detected.wakeWordDetected(KEYWORD);
        }
        return 0;
    }

    /**
     * Advances the pattern by one frame; true when the pattern completes with this frame.
     */
    private boolean step(boolean loud) {
        if (mInSecondBurst) {
            if (!loud) {
                reset();
                return false;
            }
            if (++mSecondBurstFrames == MIN_BURST_FRAMES) {
                reset();
                // The rest of this burst must not count as the first burst of a new pattern.
                mFirstBurstFrames = MAX_FIRST_BURST_FRAMES + 1;
                return true;
            }
            return false;
        }
        if (mInGap) {
            if (loud) {
                final boolean gapFits = mGapFrames >= MIN_GAP_FRAMES;
                reset();
                if (gapFits) {
                    mInSecondBurst = true;
                    mSecondBurstFrames = 1;
                } else {
                    mFirstBurstFrames = 1;
                }
            } else if (++mGapFrames > MAX_GAP_FRAMES) {
                reset();
            }
            return false;
        }
        if (loud) {
            mFirstBurstFrames++;
        } else if (mFirstBurstFrames >= MIN_BURST_FRAMES && mFirstBurstFrames <= MAX_FIRST_BURST_FRAMES) {
            mInGap = true;
            mGapFrames = 1;
        } else {
            mFirstBurstFrames = 0;
        }
        return false;
    }
}
