/*
 * Feeds an EndDetectionOnlyPCM16SpeechSource from a Microphone that releases synthetic PCM no
 * faster than real time. Each test reads the source to its end and counts the end and timeout
 * callbacks. The pcm helper builds square-wave loud spans between near-silent noise. readAll loops
 * until read returns a negative count and sleeps briefly whenever nothing is ready yet.
 */
package com.amazon.alexa.sdl.vox.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.alexa.voice.core.AudioSource;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The end of a request's speech is found in the microphone audio: after speech, on silence; without speech, on the
 * timeout. Speech heard during the earcon doesn't count.
 */
public class EndDetectionOnlyPCM16SpeechSourceTest {
    /**
     * 16,000 samples a second × 2 bytes ÷ 1000 ms = 32 bytes per millisecond.
     */
    private static final int BYTES_PER_MS = 32;

    private final AtomicInteger mEnds = new AtomicInteger();
    private final AtomicInteger mTimeouts = new AtomicInteger();

    @Test
    public void speechEndsOnSilenceAndComesOutWithTheAudioBeforeIt() throws Exception {
        // 1500 ms quiet, 500 ms loud, then 1500 ms quiet, so speech stops at 2000 ms.
        byte[] pcm = pcm(1500, 500, 1500);

        byte[] out = readAll(source(pcm, 10000));

        assertEquals(1, mEnds.get());
        assertEquals(0, mTimeouts.get());
        // Speech stops at 2000 ms, so the output must hold 2600 to 2800 ms of audio (83,200 to
        // 89,600 bytes) and must be an unchanged prefix of the input.
        assertTrue("ends after 600 ms of silence: " + out.length,
                out.length >= 2600 * BYTES_PER_MS && out.length < 2800 * BYTES_PER_MS);
        assertArrayEquals(Arrays.copyOf(pcm, out.length), out);
    }

    @Test
    public void speechDuringTheEarconIsIgnoredAndTheTimeoutEndsTheAudio() throws Exception {
        // A 0 ms first span makes the 400 ms loud part start at once, followed by 3000 ms of
        // quiet; with a 1600 ms timeout nothing comes out and only the timeout fires.
        byte[] out = readAll(source(pcm(0, 400, 3000), 1600));

        assertEquals(0, out.length);
        assertEquals(1, mTimeouts.get());
        assertEquals(0, mEnds.get());
    }

    private EndDetectionOnlyPCM16SpeechSource source(byte[] pcm, long timeoutMs) {
        return new EndDetectionOnlyPCM16SpeechSource.Builder(new Microphone(pcm))
                .sampleRate(16000)
                .audioTimeoutMillis(timeoutMs)
                .onSpeechEnd(mEnds::incrementAndGet)
                .onSpeechTimeout(mTimeouts::incrementAndGet)
                .build();
    }

    private static byte[] readAll(AudioSource source) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 640 bytes is 20 ms of audio.
        byte[] buffer = new byte[640];
        int read;
        // Zero means no audio is ready yet; only a negative count ends the loop.
        while ((read = source.read(buffer, 0, buffer.length)) >= 0) {
            out.write(buffer, 0, read);
            if (read == 0) {
                Thread.sleep(5);
            }
        }
        source.close();
        return out.toByteArray();
    }

    /** PCM16 at 16 kHz: spans alternately quiet and loud, starting quiet. */
    private static byte[] pcm(int... spansMs) {
        byte[] pcm = new byte[Arrays.stream(spansMs).sum() * BYTES_PER_MS];
        int at = 0;
        for (int span = 0; span < spansMs.length; span++) {
            // Each pass writes one 16-bit sample, so a span of N ms takes N × 16 samples.
            for (int i = 0; i < spansMs[span] * BYTES_PER_MS / 2; i++, at += 2) {
                // Odd spans are loud: ±12000, flipping every 20 samples (1.25 ms), a 400 Hz square
                // wave; even spans cycle through -3..3.
                short sample = (short) (span % 2 == 1 ? ((i / 20) % 2 == 0 ? 12000 : -12000) : (i % 7) - 3);
                // Little-endian: low byte first.
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }

    /** Gives its audio no faster than real time, as a microphone does; then ends. */
    private static final class Microphone implements AudioSource {
        private final byte[] mPcm;
        private long mStartedAt;
        private int mPosition;

        Microphone(byte[] pcm) {
            mPcm = pcm;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Zero marks that no read has happened yet, so pacing counts from the first read, not
            // from construction.
            if (mStartedAt == 0) {
                mStartedAt = System.currentTimeMillis();
            }
            if (mPosition >= mPcm.length) {
                return -1;
            }
            // Bytes real time allows so far, capped at the array's length; for example, 100 ms
            // after the first read that is 3200 bytes.
            int heard = (int) Math.min(mPcm.length, (System.currentTimeMillis() - mStartedAt) * BYTES_PER_MS);
            // & ~1 rounds down to an even count so no sample is split; max(0, …) covers the case
            // where the clock has not yet moved past what was already given.
            int count = Math.max(0, Math.min(length, heard - mPosition) & ~1);
            System.arraycopy(mPcm, mPosition, buffer, offset, count);
            mPosition += count;
            return count;
        }

        @Override
        public void close() {
        }
    }
}
