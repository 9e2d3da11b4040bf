package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This directive tells the client that speech from the user is expected, with a timeout in
 * milliseconds.
 */
public final class ExpectSpeechDirective extends SuperbowlDirective {
    /**
     * Shares the SpeechRecognizer namespace with StopCapture; NAME distinguishes them.
     */
    public static final String NAMESPACE = "SpeechRecognizer";

    public static final String NAME = "ExpectSpeech";

    private final long timeoutInMilliseconds;

    /** Factory to create {@link ExpectSpeechDirective} from a {@link JSONObject} */
    public static final class Factory extends DirectiveBaseFactory<ExpectSpeechDirective> {

        @Override
        public ExpectSpeechDirective create(JSONObject directive, ContentProvider contentProvider)
                throws JSONException {
            // timeoutInMilliseconds is required; getLong throws JSONException when it or payload
            // is missing.
            return new Builder()
                    .timeoutInMilliseconds(directive.getJSONObject("payload").getLong("timeoutInMilliseconds"))
                    .dialogRequestId(getDialogRequestId(directive))
                    .messageId(getMessageId(directive))
                    .build();
        }
    }

    /**
     * A builder to construct a {@link ExpectSpeechDirective}
     */
    public static final class Builder extends SuperbowlDirective.Builder<ExpectSpeechDirective> {
        /**
         * Stays 0 when the setter is never called, and build does no range check, so zero or
         * negative timeouts pass through unchanged.
         */
        long timeoutInMilliseconds;

        public Builder() {
            super(NAMESPACE, NAME);
        }

        /**
         * Set the timeout value.
         * @param timeout in milliseconds to set.
         * @return The current builder instance (allows call chaining).
         */
        public Builder timeoutInMilliseconds(long timeout) {
            this.timeoutInMilliseconds = timeout;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ExpectSpeechDirective build() {
            return new ExpectSpeechDirective(this);
        }
    }

    /**
     * Creates a Directive state object.
     *
     * @param builder Builder with setter methods used to populate this object's attributes.
     */
    ExpectSpeechDirective(Builder builder) {
        super(builder);
        this.timeoutInMilliseconds = builder.timeoutInMilliseconds;
    }

    /**
     * Returns the timeout value associated with this directive.
     *
     * @return The timeout value in milliseconds.
     */
    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ExpectSpeechDirective.class != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        ExpectSpeechDirective that = (ExpectSpeechDirective) o;

        return timeoutInMilliseconds == that.timeoutInMilliseconds;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Long folded into an int as in Long.hashCode, e.g. a timeout of 8000 contributes 8000.
        result = 31 * result + (int) (timeoutInMilliseconds ^ (timeoutInMilliseconds >>> 32));
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Unlike the AudioPlayer directives, this includes the base ids, so the output can be
        // matched to a dialog.
        return "ExpectSpeech{" +
                "messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                ", timeoutInMilliseconds=" + timeoutInMilliseconds +
                '}';
    }
}
