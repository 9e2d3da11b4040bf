/*
 * Wraps a 16-bit PCM AudioSource so that reads return 0 bytes until a voice detector accepts a
 * start of speech. From then on, reads hand out the audio held since the first read, then pass
 * live audio through, and the stream ends once speech stops or a timeout passes. read drives
 * everything: each chunk from the source is fed to the nested VAD. The VAD cuts samples into
 * frames of one hundredth of the sample rate and turns runs of speech or silence frames into begin
 * and end states. At most one of the end and timeout actions is called, from inside read, and
 * every read after that returns -1.
 */
package com.amazon.alexa.sdl.vox.media;

import com.amazon.alexa.voice.core.Action;
import com.amazon.alexa.voice.core.AudioSource;
import com.amazon.alexa.voice.core.internal.util.CircularBuffer;
import com.amazon.alexa.voice.core.internal.util.Functions;
import com.amazon.alexa.voice.core.internal.util.IOUtils;
import com.amazon.blueshift.bluefront.android.vad.AbstractVAD;

import java.io.IOException;

/**
 * Speech source that only reports the end of speech. Audio read before the beginning of speech
 * is buffered and handed out once speech has begun.
 */
public class EndDetectionOnlyPCM16SpeechSource implements AudioSource {
    private static final String TAG = EndDetectionOnlyPCM16SpeechSource.class.getSimpleName();
    private final AudioSource mSource;
    private final VAD         mVad;
    private final long        mAudioTimeoutMillis;
    /**
     * Holds the audio read before speech begins. Its capacity is MULTIPLIER bytes per Hz of sample
     * rate, so 16000 Hz gives 64000 bytes, which is 2 seconds at 2 bytes per sample.
     */
    private final CircularBuffer mPreBosBuffer;
    /**
     * Wall-clock time of the first read, with 0 meaning no read yet. Both the earcon window and
     * the timeout are measured from it.
     */
    private long mStartAt;
    private boolean mHasSpeechBegun;
    /**
     * The timeout path sets both flags at once, so the first check in read returns -1 from then
     * on.
     */
    private boolean mHasSpeechEnded;
    private final Action mOnSpeechEndAction;
    private final Action mOnSpeechTimeoutAction;

    private static final float VAD_THRESHOLD = 1.0f;
    // Speech detected earlier than this after the first read is ignored
    private static final int EARCON_LENGTH_MILLIS = 1200;

    // Size of the pre-speech buffer in bytes per unit of sample rate
    private static final int MULTIPLIER = 4;

    /**
     * Runs the end-of-speech action inside read. Any exception it throws is wrapped in a
     * RuntimeException, so it leaves read unchecked rather than as an IOException.
     */
    private void notifySpeechEnd() {
        try {
            mOnSpeechEndAction.call();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same wrapping as notifySpeechEnd, for the timeout action.
     */
    private void notifySpeechTimeout() {
        try {
            mOnSpeechTimeoutAction.call();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The detector is closed quietly first, so a failure there cannot keep the source from
        // being closed. An IOException from the source still propagates.
        IOUtils.closeQuietly(mVad);
        mSource.close();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mHasSpeechEnded) {
            return -1;
        }
        final long now = System.currentTimeMillis();
        // Set on the first call, so the earcon window and the timeout count from when reading
        // started, not from construction.
        if (mStartAt == 0) {
            mStartAt = now;
        }
        // Once speech has begun, buffered pre-speech audio is handed out before anything new is
        // read. The source and the detector are not touched until the buffer is empty.
        if (mHasSpeechBegun && !mPreBosBuffer.empty()) {
            return mPreBosBuffer.read(buffer, offset, length);
        }
        final int result = mSource.read(buffer, offset, length);
        // End of the source (a negative count) is passed through without feeding the detector or
        // firing any action.
        if (result < 0) {
            return result;
        }

        // The detector keeps a partial frame between calls, so each chunk must be fed exactly once
        // and in order.
        int vadResult = mVad.isSpeech(buffer, offset, result);
        if (mHasSpeechBegun) {
            // After the beginning, only STATE_END matters. The chunk that ends speech is still
            // returned to the caller, and the next read returns -1.
            if (vadResult == VAD.STATE_END) {
                mHasSpeechEnded = true;
                notifySpeechEnd();
            }
            return result;
        } else {
            // Before the beginning, every chunk is kept, even the one in which the beginning is
            // detected, and the caller gets 0 bytes.
            mPreBosBuffer.write(buffer, offset, result);
        }
        // The detector only moves to STATE_END from STATE_BEGIN, and a STATE_BEGIN seen here
        // either sets the begun flag or is reset, so this sequence is rejected as an error.
        if (vadResult == VAD.STATE_END) {
            throw new IOException("Unexpected voice detection state. Found end of speech, expected a beginning");
        }
        // Speech has not begun yet; check whether the detector found its beginning
        if (vadResult == VAD.STATE_BEGIN) {
            // if the speech began right at the start, we pretend like it did not.
            if (now - mStartAt < EARCON_LENGTH_MILLIS) {
                // Example: a beginning found 800 ms after the first read is under 1200 and is
                // discarded. Only the state returns to NONE and the frame counters are kept, so
                // the next speech frame promotes to begin again and is judged against the window
                // once more.
                mVad.resetState();
                return 0;
            } else {
                // The next read starts draining the buffered audio, which includes the sound from
                // before the beginning.
                mHasSpeechBegun = true;
                return 0;
            }
        }
        // Reached only while no beginning has been accepted. With the default of 10000 ms, the
        // first such read more than 10 s after the first read ends the stream. Rejections inside
        // the earcon window return before this check.
        if (now - mStartAt > mAudioTimeoutMillis) {
            // No speech before the timeout. Notify the listener and issue an end-of-stream
            mHasSpeechBegun = true;
            mHasSpeechEnded = true;
            notifySpeechTimeout();
            return -1;
        }
        // Zero bytes tells the caller to keep reading while audio is only being buffered.
        return 0;
    }

    /**
     * The sample rate has no default and must be set to a positive value. The timeout defaults to
     * 10 seconds and both actions default to empty actions.
     */
    public static class Builder {

        private static final long   DEFAULT_AUDIO_TIMEOUT_MILLIS = 10 * 1000;
        private              long   mAudioTimeoutMillis;
        private              int    mSampleRate;
        private              Action mOnSpeechEnd;
        private              Action mOnSpeechTimeout;
        private              AudioSource   mSource;

        public Builder(AudioSource source) {
            mSource = source;
            mAudioTimeoutMillis = DEFAULT_AUDIO_TIMEOUT_MILLIS;
            mOnSpeechEnd = Functions.emptyAction();
            mOnSpeechTimeout = Functions.emptyAction();
        }

        public Builder audioTimeoutMillis(long audioTimeoutMillis) {
            mAudioTimeoutMillis = audioTimeoutMillis;
            return this;
        }

        public EndDetectionOnlyPCM16SpeechSource build() {
            // The setters accept null, so the null checks happen here rather than when each value
            // is set.
            if (mSource == null) {
                throw new IllegalArgumentException("mSource == null");
            }
            if (mOnSpeechEnd == null) {
                throw new IllegalArgumentException("mOnSpeechEndAction == null");
            }
            if (mOnSpeechTimeout == null) {
                throw new IllegalArgumentException("mOnSpeechTimeoutAction == null");
            }
            if (mSampleRate <= 0) {
                throw new IllegalArgumentException("mSampleRate <= 0");
            }
            return new EndDetectionOnlyPCM16SpeechSource(this);
        }

        public Builder onSpeechEnd(Action onSpeechEnd) {
            mOnSpeechEnd = onSpeechEnd;
            return this;
        }

        public Builder onSpeechTimeout(Action onSpeechTimeout) {
            mOnSpeechTimeout = onSpeechTimeout;
            return this;
        }

        public Builder sampleRate(int sampleRate) {
            mSampleRate = sampleRate;
            return this;
        }
    }

    /**
     * The detector frame and the pre-speech buffer are both sized from the sample rate, which
     * build has already checked is positive.
     */
    private EndDetectionOnlyPCM16SpeechSource(Builder builder) {
        mSource = builder.mSource;
        mAudioTimeoutMillis = builder.mAudioTimeoutMillis;
        mOnSpeechEndAction = builder.mOnSpeechEnd;
        mOnSpeechTimeoutAction = builder.mOnSpeechTimeout;
        mVad = new VAD(builder.mSampleRate);
        mVad.setThreshold(VAD_THRESHOLD);
        mPreBosBuffer = new CircularBuffer(MULTIPLIER * builder.mSampleRate);
    }

    /**
     * Adds framing and hysteresis on top of AbstractVAD; the per-frame speech decision comes from
     * the inherited isSpeech(short[], int). A state, once reached, is returned on every call until
     * it moves on or resetState clears it.
     */
    static final class VAD extends AbstractVAD {
        private static final int FRAMES_PER_SEC = 100 ;
        // Consecutive occurrences to promote change
        private static final int BEGIN_THRESHOLD = 15 ;
        /**
         * At 100 frames per second, 15 frames means 150 ms of unbroken speech to begin, and 60
         * frames means 600 ms of unbroken non-speech to end.
         */
        private static final int END_THRESHOLD  = 60 ;
        private final int     mSampleRate;
        /**
         * Holds one frame of sampleRate / 100 samples, which is 160 at 16000 Hz. mRemaining counts
         * the samples still needed, so mSamples.length - mRemaining is the next write index.
         */
        private final short[] mSamples;
        private       int     mRemaining;
        private       int     mState;
        private int mConsecutiveSpeechFrames;
        private int mConsecutiveNonSpeechFrames;

        public static final int STATE_NONE  = 0;
        public static final int STATE_BEGIN = 1;
        public static final int STATE_END   = 2;

        public VAD(int sampleRate) {
            mSampleRate = sampleRate;
            mState = STATE_NONE;
            mSamples = new short[mSampleRate / FRAMES_PER_SEC];
            mRemaining = mSamples.length;
        }

        /**
         * Clears only the state, not the consecutive-frame counters or the partly filled frame.
         */
        private void resetState() {
            mState = STATE_NONE;
        }

        private void writeSamples(short[] samples, int sOffset, byte[] bytes, int bOffset, int count) {
            for (int i = 0; i < count; i++, bOffset += 2) {
                // Reads little-endian 16-bit samples, low byte first. Masking stops sign
                // extension, and the cast to short restores the sign from the high byte. Example:
                // bytes 0x34 and 0x12 give 0x1234.
                samples[sOffset + i] = (short) ((bytes[bOffset] & 0xff) | ((bytes[bOffset + 1] & 0xff) << 8));
            }
        }

        public int isSpeech(byte[] bytes, int offset, int length) {
            int processed = 0;
            // Counts 16-bit samples. An odd trailing byte is dropped, not carried over to the next
            // call.
            final int frames = length / 2;
            // Loops while the unread input can complete the current frame. Example with 160
            // samples per frame and mRemaining at 160: a 500-byte chunk is 250 samples, one frame
            // is classified, and the other 90 samples start the next frame, leaving mRemaining at
            // 70.
            while (mRemaining <= frames - processed) {
                writeSamples(mSamples, mSamples.length - mRemaining, bytes, offset + processed * 2, mRemaining);
                processed += mRemaining;
                mRemaining = mSamples.length;
                boolean speech = isSpeech(mSamples, mSampleRate);
                if (speech) {
                    mConsecutiveSpeechFrames++;
                    mConsecutiveNonSpeechFrames = 0;
                } else {
                    mConsecutiveSpeechFrames = 0;
                    mConsecutiveNonSpeechFrames++;
                }
                // At most one promotion happens per frame. A chunk spanning many frames can still
                // pass from NONE through BEGIN to END.
                if (mState == STATE_NONE && mConsecutiveSpeechFrames >= BEGIN_THRESHOLD) {
                    mState = STATE_BEGIN;
                } else if (mState == STATE_BEGIN && mConsecutiveNonSpeechFrames >= END_THRESHOLD) {
                    mState = STATE_END;
                }
            }
            if (frames - processed > 0) {
                writeSamples(mSamples, mSamples.length - mRemaining, bytes, offset + processed * 2, frames - processed);
                mRemaining -= frames - processed;
            }
            return mState;
        }
    }
}
