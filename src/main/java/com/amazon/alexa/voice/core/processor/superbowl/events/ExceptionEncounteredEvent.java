package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code ExceptionEncountered} {@link SuperbowlEvent event} of the System interface, carrying
 * a directive that could not be processed together with the error that occurred.
 */
@SuppressWarnings("WeakerAccess")
public final class ExceptionEncounteredEvent extends SuperbowlEvent {
    @NonNull
    private final String unparsedDirective;

    @NonNull
    private final Error error;

    /**
     * Both fields start out null and must be set before build.
     */
    public static final class Builder extends SuperbowlEvent.Builder<ExceptionEncounteredEvent> {
        @Nullable
        String unparsedDirective;

        @Nullable
        Error error;

        public Builder() {
            super("System", "ExceptionEncountered");
        }

        /**
         * Sets the unparsed version of a directive that the client was not able to successfully process.
         *
         * @param unparsedDirective the unparsed directive.
         * @return The {@code Builder}.
         */
        @NonNull
        public ExceptionEncounteredEvent.Builder unparsedDirective(@NonNull String unparsedDirective) {
            this.unparsedDirective = unparsedDirective;
            return this;
        }

        /**
         * Sets the error.
         *
         * @param error the error containing the type and message of the exception.
         * @return The {@code Builder}.
         */
        @NonNull
        public ExceptionEncounteredEvent.Builder error(@NonNull Error error) {
            this.error = error;
            return this;
        }

        @NonNull
        @Override
        public ExceptionEncounteredEvent build() {
            // error is checked before unparsedDirective, so when both are missing the exception
            // mentions error.
            Preconditions.notNull(error, "error == null");
            Preconditions.notNull(unparsedDirective, "unparsedDirective == null");

            return new ExceptionEncounteredEvent(this);
        }
    }

    /**
     * Indicates why the directive could not be processed.
     */
    public static final class Error {
        /**
         * Indicates the type of error that occurred.
         */
        public enum Type {
            /**
             * Here the wire identifiers equal the constant names, but getId remains the form
             * written to JSON.
             */
            UNEXPECTED_INFORMATION_RECEIVED("UNEXPECTED_INFORMATION_RECEIVED"),

            UNSUPPORTED_OPERATION("UNSUPPORTED_OPERATION"),

            INTERNAL_ERROR("INTERNAL_ERROR");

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
             * @return the parsed {@link Type} or {@code INTERNAL_ERROR} if no match was found
             */
            @NonNull
            public static Type parse(@NonNull String identifier) {
                // Matching ignores case. Unknown input falls back to INTERNAL_ERROR, unlike
                // AudioPlaybackFailedEvent.Error, which falls back to MEDIA_UNKNOWN.
                for (Type type : Type.values()) {
                    if (type.identifier.equalsIgnoreCase(identifier)) {
                        return type;
                    }
                }
                return INTERNAL_ERROR;
            }
        }

        @NonNull
        private final Type type;

        @NonNull
        private final String message;

        /**
         * Unlike the playback failure Error, message is mandatory here, so toJson always emits a
         * "message" key.
         */
        public Error(@NonNull Type type, @NonNull String message) {
            Preconditions.notNull(type, "type == null");
            Preconditions.notNull(message, "message == null");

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
        @NonNull
        public String getMessage() {
            return message;
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", type.getId());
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

            // type is an enum, so equals behaves like identity comparison.
            if (!type.equals(error.type))
                return false;
            return message.equals(error.message);
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + message.hashCode();
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "Error{" +
                    "type='" + type + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Reached only from Builder.build, so both fields are non-null.
     */
    private ExceptionEncounteredEvent(@NonNull Builder builder) {
        super(builder);

        this.unparsedDirective = builder.unparsedDirective;
        this.error = builder.error;
    }

    /**
     * Gets the original encoded directive that the client was not able to successfully process.
     *
     * @return the unparsed directive.
     */
    @NonNull
    public String getUnparsedDirective() {
        return unparsedDirective;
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
        // The directive is carried as a string value, not as a nested JSON object.
        payload.put("unparsedDirective", this.unparsedDirective);
        payload.put("error", this.error.toJson());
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

        ExceptionEncounteredEvent that = (ExceptionEncounteredEvent) o;

        if (!unparsedDirective.equals(that.unparsedDirective))
            return false;
        // Both fields are non-null after build, so they are compared directly.
        return error.equals(that.error);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + unparsedDirective.hashCode();
        result = 31 * result + error.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "ExceptionEncounteredEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                ", unparsedDirective='" + unparsedDirective + '\'' +
                ", error=" + error +
                '}';
    }
}
