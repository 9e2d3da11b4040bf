package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This directive instructs the client to stop streaming audio input to Alexa.
 */
public final class StopCaptureDirective extends SuperbowlDirective {
    /**
     * Same namespace as ExpectSpeech; only NAME separates the two.
     */
    public static final String NAMESPACE = "SpeechRecognizer";

    public static final String NAME = "StopCapture";

    /** Factory to create {@link StopCaptureDirective} from a {@link JSONObject} */
    public static final class Factory extends DirectiveBaseFactory<StopCaptureDirective> {

        @Override
        public StopCaptureDirective create(JSONObject directive, ContentProvider contentProvider)
                throws JSONException {
            // This directive reads no payload; only the ids from the directive envelope are used.
            return new Builder()
                    .dialogRequestId(getDialogRequestId(directive))
                    .messageId(getMessageId(directive))
                    .build();
        }
    }

    /**
     * A builder to construct a {@link StopCaptureDirective}
     */
    public static final class Builder extends SuperbowlDirective.Builder<StopCaptureDirective> {

        public Builder() {
            super(NAMESPACE, NAME);
        }

        /** {@inheritDoc} */
        @Override
        public StopCaptureDirective build() {
            return new StopCaptureDirective(this);
        }
    }

    /**
     * Creates a Directive state object.
     *
     * @param builder Builder with setter methods used to populate this object's attributes.
     */
    StopCaptureDirective(Builder builder) {
        super(builder);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || StopCaptureDirective.class != o.getClass()) {
            return false;
        }

        // There is no state of its own, so equality comes down to the base fields. The class check
        // above keeps other directive types with the same ids from matching.
        return super.equals(o);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "StopCapture{" +
                "messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '}';
    }
}
