/*
 * Stand-in for the voice SDK's speech synthesizer plugin (com.amazon.alexa.voice.superbowl.plugins,
 * not served). It handles SpeechSynthesizer.Speak: the attached audio, 16-bit mono PCM at 24 kHz, is
 * played on the phone with android.media.AudioTrack; SpeechStarted and SpeechFinished go back to the
 * service and a listener hears started / completed / cancelled / failed. Playing takes as long as the
 * audio lasts (as a blocking AudioTrack write does) and can be cut short with cancel().
 */
package com.amazon.alexa.voice.superbowl.plugins;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.amazon.alexa.voice.core.AudioSource;
import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.amazon.alexa.voice.core.processor.superbowl.context.SynthesizeSpeechContext;
import com.amazon.alexa.voice.core.processor.superbowl.directives.SynthesizeSpeechDirective;
import com.amazon.alexa.voice.core.processor.superbowl.events.SpeechFinishedEvent;
import com.amazon.alexa.voice.core.processor.superbowl.events.SpeechStartedEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Plays Speak directives one at a time on the thread that hands them to {@link #respond}.
 */
public class SpeechSynthesizerPlugin implements VoiceResponder {
    /** Sample rate of the Speak audio. */
    public static final int SAMPLE_RATE_HZ = 24000;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final long POLL_MS = 10;

    /**
     * Hears what happens to each Speak.
     */
    public interface SynthesizeSpeechListener {
        /**
         * Speech is about to be played.
         *
         * @param audio the whole utterance: 16-bit little-endian mono PCM at 24 kHz
         */
        void onSynthesizeSpeechStarted(byte[] audio);

        /** The speech played to its end. */
        void onSynthesizeSpeechCompleted();

        /** The speech was stopped by cancel(). */
        void onSynthesizeSpeechCancelled();

        /**
         * The speech could not be played.
         *
         * @param throwable why
         */
        void onSynthesizeSpeechFailed(Throwable throwable);
    }

    private final SynthesizeSpeechListener mListener;
    private final EventSender mEventSender;
    private volatile boolean mCancelled;
    private volatile String mToken = "";
    private volatile long mOffsetMs;
    private volatile boolean mPlaying;

    /**
     * @param listener hears the speech states
     * @param eventSender sends SpeechStarted and SpeechFinished
     */
    public SpeechSynthesizerPlugin(SynthesizeSpeechListener listener, EventSender eventSender) {
        mListener = listener;
        mEventSender = eventSender;
    }

    /**
     * Plays a {@link SynthesizeSpeechDirective}, blocking until it ends; other directives are
     * rejected.
     */
    @Override
    public void respond(Consumable<Directive> consumable) {
        if (!(consumable.get() instanceof SynthesizeSpeechDirective)) {
            consumable.reject(new IllegalArgumentException("Not a Speak directive: " + consumable.get()));
            return;
        }
        final SynthesizeSpeechDirective directive = (SynthesizeSpeechDirective) consumable.get();
        final byte[] audio;
        try {
            audio = readAll(directive.getContent().audioSource());
        } catch (IOException | RuntimeException e) {
            mListener.onSynthesizeSpeechFailed(e);
            consumable.reject(e);
            return;
        }
        mCancelled = false;
        mToken = directive.getToken();
        mOffsetMs = 0;
        mPlaying = true;
        mEventSender.sendEvent(new SpeechStartedEvent.Builder().token(directive.getToken()).build());
        mListener.onSynthesizeSpeechStarted(audio);
        try {
            play(audio);
        } catch (RuntimeException e) {
            mPlaying = false;
            mListener.onSynthesizeSpeechFailed(e);
            consumable.reject(e);
            return;
        }
        mPlaying = false;
        if (mCancelled) {
            mListener.onSynthesizeSpeechCancelled();
        } else {
            mEventSender.sendEvent(new SpeechFinishedEvent.Builder().token(directive.getToken()).build());
            mListener.onSynthesizeSpeechCompleted();
        }
        consumable.accept();
    }

    /**
     * Stops the speech being played, if any.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * @return true while a Speak is being played
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * @return the SpeechSynthesizer.SpeechState context: the last token, how far it was played and
     *         whether it is still playing
     */
    public SynthesizeSpeechContext getContext() {
        return new SynthesizeSpeechContext.Builder()
                .contentToken(mToken)
                .offsetInMilliseconds(mOffsetMs)
                .activity(mPlaying ? SynthesizeSpeechContext.ACTIVITY_PLAYING
                        : SynthesizeSpeechContext.ACTIVITY_FINISHED)
                .build();
    }

    private static byte[] readAll(AudioSource source) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = source.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            source.close();
        }
        return out.toByteArray();
    }

    private void play(byte[] audio) {
        final AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE_HZ)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(audio.length, BYTES_PER_SAMPLE))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        try {
            track.play();
            final long durationMs = audio.length * 1000L / (SAMPLE_RATE_HZ * BYTES_PER_SAMPLE);
            final long startedAt = System.currentTimeMillis();
            final int chunk = SAMPLE_RATE_HZ * BYTES_PER_SAMPLE / 10;
            int written = 0;
            while (!mCancelled && written < audio.length) {
                final int result = track.write(audio, written, Math.min(chunk, audio.length - written));
                if (result < 0) {
                    throw new IllegalStateException("AudioTrack write failed: " + result);
                }
                written += result;
                waitUntil(startedAt, written * 1000L / (SAMPLE_RATE_HZ * BYTES_PER_SAMPLE));
            }
            waitUntil(startedAt, durationMs);
            mOffsetMs = Math.min(durationMs, System.currentTimeMillis() - startedAt);
        } finally {
            track.stop();
            track.release();
        }
    }

    /** Sleeps until elapsedMs have passed since startedAt or the speech is cancelled. */
    private void waitUntil(long startedAt, long elapsedMs) {
        while (!mCancelled) {
            final long left = startedAt + elapsedMs - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            mOffsetMs = System.currentTimeMillis() - startedAt;
            try {
                Thread.sleep(Math.min(left, POLL_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                mCancelled = true;
            }
        }
    }
}
