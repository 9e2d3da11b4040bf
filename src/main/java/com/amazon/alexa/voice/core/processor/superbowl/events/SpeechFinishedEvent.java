package com.amazon.alexa.voice.core.processor.superbowl.events;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event to reflect a state when speech synthesis is finished.
 */
public final class SpeechFinishedEvent extends SuperbowlEvent {
    private final String token;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match rather than instanceof, so a SpeechStartedEvent with the same token is
        // never equal to this one.
        if (o == null || SpeechFinishedEvent.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SpeechFinishedEvent that = (SpeechFinishedEvent) o;

        return token.equals(that.token);
    }

    @Override
    protected JSONObject getPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // The token is the only payload field.
        payload.put("token", token);
        return payload;
    }

    /**
     * Returns a token associated with this speech finished event.
     *
     * @return String representation of a token.
     */
    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the token into the inherited hash, matching the fields compared in equals.
        result = 31 * result + token.hashCode();
        return result;
    }

    /**
     * Returns a string representation of this event.
     *
     * @return String representation of this event.
     */
    @Override
    public String toString() {
        return "SpeechFinishedEvent{"
                + "namespace='" + getNamespace() + '\''
                + ", name='" + getName() + '\''
                + ", messageId='" + getMessageId() + '\''
                + ", dialogRequestId='" + getDialogRequestId() + '\''
                + ", token='" + token + '\''
                + '}';
    }

    private SpeechFinishedEvent(SpeechFinishedEvent.Builder builder) {
        super(builder);
        this.token = builder.token;
    }

    /**
     * Builder for the SpeechFinishedEvent class.
     *
     * @see SpeechFinishedEvent
     */
    public static final class Builder extends SuperbowlEvent.Builder<SpeechFinishedEvent> {
        /**
         * Package-private and written only through token(); only a null value is rejected at build
         * time.
         */
        String token;

        /**
         * Default constructor for a builder.
         */
        public Builder() {
            // Fixed namespace and name, so every built event is a SpeechSynthesizer
            // SpeechFinished.
            super("SpeechSynthesizer", "SpeechFinished");
        }

        /**
         * Sets a token into the event builder.
         *
         * @param token Token for which the event is meant for.
         *
         * @return Builder with the correct token set.
         */
        public SpeechFinishedEvent.Builder token(String token) {
            this.token = token;
            return this;
        }

        @Override
        public SpeechFinishedEvent build() {
            // The token is mandatory; this check is what lets equals, hashCode and the payload use
            // it without null guards.
            Preconditions.notNull(token, "token == null");

            return new SpeechFinishedEvent(this);
        }
    }
}
