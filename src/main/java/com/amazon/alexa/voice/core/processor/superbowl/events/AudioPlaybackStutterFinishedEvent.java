package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code PlaybackStutterFinished} {@link SuperbowlEvent event} of the AudioPlayer interface,
 * reporting the offset and duration of a playback stutter.
 */
@SuppressWarnings("WeakerAccess")
public final class AudioPlaybackStutterFinishedEvent extends SuperbowlEvent {
    /**
     * The opaque token associated with the audio content that was playing.
     */
    @NonNull
    private final String token;

    /**
     * The time (in milliseconds) into the audio stream when the stutter occurred.
     */
    private final long offsetInMilliseconds;

    /**
     * The length of time (in milliseconds) that playback was stuttered.
     */
    private final long stutterDurationInMilliseconds;

    public static final class Builder extends SuperbowlEvent.Builder<AudioPlaybackStutterFinishedEvent> {
        @Nullable
        String token;

        /**
         * These are primitives, so an unset offset or duration defaults to 0. That value passes
         * the checks in build.
         */
        long offsetInMilliseconds;
        long stutterDurationInMilliseconds;

        public Builder() {
            super("AudioPlayer", "PlaybackStutterFinished");
        }

        /**
         * Sets the opaque token associated with audio content that was playing.
         *
         * @param token the token of the playback session.
         * @return The {@code Builder}.
         */
        @NonNull
        public AudioPlaybackStutterFinishedEvent.Builder token(@NonNull String token) {
            this.token = token;
            return this;
        }

        /**
         * Sets the time (in milliseconds) into the audio stream when the stutter occurred.
         *
         * @param offset the audio stream time (in milliseconds).
         * @return The {@code Builder}.
         */
        @NonNull
        public AudioPlaybackStutterFinishedEvent.Builder offsetInMilliseconds(long offset) {
            // The value is checked only in build, so a negative value is accepted here and
            // rejected later.
            this.offsetInMilliseconds = offset;
            return this;
        }

        /**
         * Sets the length of time (in milliseconds) that playback was stuttered.
         *
         * @param millis the length of time (in milliseconds).
         * @return The {@code Builder}.
         */
        @NonNull
        public AudioPlaybackStutterFinishedEvent.Builder stutterDurationInMilliseconds(long millis) {
            this.stutterDurationInMilliseconds = millis;
            return this;
        }

        @NonNull
        @Override
        public AudioPlaybackStutterFinishedEvent build() {
            Preconditions.notNull(token, "token == null");
            // Negative values are rejected, while zero is allowed for both the offset and the
            // duration.
            Preconditions.min(offsetInMilliseconds, 0L, "offsetInMilliseconds cannot be negative");
            Preconditions.min(stutterDurationInMilliseconds, 0L, "stutterDurationInMilliseconds cannot be negative");

            return new AudioPlaybackStutterFinishedEvent(this);
        }
    }

    private AudioPlaybackStutterFinishedEvent(@NonNull AudioPlaybackStutterFinishedEvent.Builder builder) {
        super(builder);

        this.token = builder.token;
        this.offsetInMilliseconds = builder.offsetInMilliseconds;
        this.stutterDurationInMilliseconds = builder.stutterDurationInMilliseconds;
    }

    /**
     * Gets the token associated with the playback session that stuttered.
     *
     * @return the token.
     */
    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * Gets the time (in milliseconds) into the audio stream when the stutter occurred.
     *
     * @return the audio stream time (in milliseconds).
     */
    public long getOffsetInMilliseconds() {
        return offsetInMilliseconds;
    }

    /**
     * Gets the length of time (in milliseconds) that playback was stuttered.
     *
     * @return the length of time (in milliseconds).
     */
    public long getStutterDurationInMilliseconds() {
        return stutterDurationInMilliseconds;
    }

    @NonNull
    @Override
    protected JSONObject getPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("token", token);
        // Both values are written as longs in milliseconds, with no unit conversion.
        payload.put("offsetInMilliseconds", offsetInMilliseconds);
        payload.put("stutterDurationInMilliseconds", stutterDurationInMilliseconds);
        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        AudioPlaybackStutterFinishedEvent that = (AudioPlaybackStutterFinishedEvent) o;

        // The primitive fields are compared first, and token is non-null after build.
        if (offsetInMilliseconds != that.offsetInMilliseconds)
            return false;
        if (stutterDurationInMilliseconds != that.stutterDurationInMilliseconds)
            return false;
        return token.equals(that.token);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit value into an int by XORing its high and low halves. For example, 5000
        // hashes to 5000 because its high half is zero, and 4294967296 (2^32) hashes to 1.
        result = 31 * result + ((int)(offsetInMilliseconds ^ (offsetInMilliseconds >>> 32)));
        result = 31 * result + ((int)(stutterDurationInMilliseconds ^ (stutterDurationInMilliseconds >>> 32)));
        result = 31 * result + token.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "AudioPlaybackStutterFinishedEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                ", offsetInMilliseconds=" + offsetInMilliseconds +
                ", stutterDurationInMilliseconds=" + stutterDurationInMilliseconds +
                ", token='" + token + '\'' +
                '}';
    }
}
