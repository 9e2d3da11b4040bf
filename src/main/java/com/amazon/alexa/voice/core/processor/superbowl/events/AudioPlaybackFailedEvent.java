package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;
import com.amazon.alexa.voice.core.processor.superbowl.context.AudioPlaybackState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code PlaybackFailed} {@link SuperbowlEvent event} of the AudioPlayer interface, reporting
 * that audio playback failed on the device.
 */
@SuppressWarnings("WeakerAccess")
public final class AudioPlaybackFailedEvent extends SuperbowlEvent {
    @NonNull
    private final String token;

    /**
     * Contains the media playback state.
     */
    @NonNull
    private final AudioPlaybackState playbackState;

    /**
     * Captures the error type and message.
     */
    @NonNull
    private final Error error;

    /**
     * All three fields start out null and must be set before build, which rejects any that are
     * missing.
     */
    public static final class Builder extends SuperbowlEvent.Builder<AudioPlaybackFailedEvent> {
        @Nullable
        String token;

        @Nullable
        Error error;

        @Nullable
        AudioPlaybackState playbackState;

        public Builder() {
            super("AudioPlayer", "PlaybackFailed");
        }

        /**
         * Sets the opaque token associated with audio content that failed to play on the device.
         *
         * @param token the token of the playback session.
         * @return The {@code Builder}.
         */
        @NonNull
        public AudioPlaybackFailedEvent.Builder token(@NonNull String token) {
            this.token = token;
            return this;
        }

        /**
         * Sets the error associated with the failed playback.
         *
         * @param error The error type and message
         * @return The {@code Builder}.
         */
        @NonNull
        public AudioPlaybackFailedEvent.Builder error(@NonNull Error error) {
            this.error = error;
            return this;
        }

        /**
         * Sets the playback state of the device when the playback failed.
         *
         * @param playbackState the playback state.
         * @return The {@code Builder}.
         */
        @NonNull
        public AudioPlaybackFailedEvent.Builder playbackState(@NonNull AudioPlaybackState playbackState) {
            this.playbackState = playbackState;
            return this;
        }

        @NonNull
        @Override
        public AudioPlaybackFailedEvent build() {
            // The first unset field in this order decides which message the exception carries.
            Preconditions.notNull(token, "token == null");
            Preconditions.notNull(error, "error == null");
            Preconditions.notNull(playbackState, "playbackState == null");

            return new AudioPlaybackFailedEvent(this);
        }
    }

    /**
     * Indicates why playback failed on the device.
     */
    public static final class Error {
        /**
         * Indicates the type of error that occurred.
         */
        public enum Type {
            /**
             * Enum constant names differ from the wire identifiers, which carry a MEDIA_ERROR_
             * prefix. Use getId for the wire form, never name().
             */
            MEDIA_UNKNOWN("MEDIA_ERROR_UNKNOWN"),

            MEDIA_INVALID_REQUEST("MEDIA_ERROR_INVALID_REQUEST"),

            MEDIA_SERVICE_UNAVAILABLE("MEDIA_ERROR_SERVICE_UNAVAILABLE"),

            MEDIA_INTERNAL_SERVER_ERROR("MEDIA_ERROR_INTERNAL_SERVER_ERROR"),

            MEDIA_INTERNAL_DEVICE_ERROR("MEDIA_ERROR_INTERNAL_DEVICE_ERROR");

            @NonNull
            private final String identifier;

            Type(@NonNull String identifier) {
                this.identifier = identifier;
            }

            @NonNull
            public String getId() {
                return identifier;
            }

            /**
             * Parses a string and returns the corresponding {@link Type}, ignoring case.
             *
             * @param identifier the string to parse
             * @return the parsed {@link Type} or {@code MEDIA_UNKNOWN} if no match was found
             */
            @NonNull
            public static Type parse(@NonNull String identifier) {
                // Matching ignores case and compares against the wire identifier only. Unknown
                // input falls back to MEDIA_UNKNOWN instead of throwing. For example, the constant
                // name "MEDIA_INVALID_REQUEST" matches nothing and parses as MEDIA_UNKNOWN, while
                // "media_error_invalid_request" parses as MEDIA_INVALID_REQUEST.
                for (Type type : Type.values()) {
                    if (type.identifier.equalsIgnoreCase(identifier)) {
                        return type;
                    }
                }
                return MEDIA_UNKNOWN;
            }
        }

        @NonNull
        private final Type type;

        @Nullable
        private final String message;

        /**
         * type is required, but message may be null for a playback failure.
         */
        public Error(@NonNull Type type, @Nullable String message) {
            Preconditions.notNull(type, "type == null");

            this.type = type;
            this.message = message;
        }

        /**
         * Gets the error type.
         *
         * @return the error type.
         */
        @NonNull
        public Type getType() {
            return type;
        }

        /**
         * Gets the error message.
         *
         * @return the error message.
         */
        @Nullable
        public String getMessage() {
            return message;
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Uses the wire identifier, for example "MEDIA_ERROR_UNKNOWN", not the constant name.
            json.put("type", type.getId());
            // With org.json, putting a null value removes the key, so a null message leaves
            // "message" out of the JSON entirely.
            json.put("message", message);

            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Error error = (Error) o;

            if (type != error.type)
                return false;
            // message is nullable, so two Errors with null messages and the same type are equal.
            return message != null ? message.equals(error.message) : error.message == null;
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + (message != null ? message.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "Error{" +
                    "type=" + type +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Reached only from Builder.build, so every field here is non-null.
     */
    private AudioPlaybackFailedEvent(@NonNull Builder builder) {
        super(builder);

        this.token = builder.token;
        this.playbackState = builder.playbackState;
        this.error = builder.error;
    }

    /**
     * Gets the token associated with the playback session that failed.
     *
     * @return the token.
     */
    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * Gets the playback state when the error occurred.
     *
     * @return the playback state.
     */
    @NonNull
    public AudioPlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Gets the error.
     *
     * @return the error.
     */
    @NonNull
    public Error getError() {
        return error;
    }

    @Override
    @NonNull
    protected JSONObject getPayload() throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("token", token);
        // The playback state is sent under "currentPlaybackState", not under its field name.
        payload.put("currentPlaybackState", playbackState.toJsonObject());
        payload.put("error", error.toJson());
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

        AudioPlaybackFailedEvent that = (AudioPlaybackFailedEvent) o;

        // All fields are non-null after build, so they are compared without null guards.
        if (!token.equals(that.token))
            return false;
        if (!playbackState.equals(that.playbackState))
            return false;
        return error.equals(that.error);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + token.hashCode();
        result = 31 * result + playbackState.hashCode();
        result = 31 * result + error.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "AudioPlaybackFailedEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                ", playbackState=" + playbackState +
                ", error=" + error +
                ", token='" + token + '\'' +
                '}';
    }
}
