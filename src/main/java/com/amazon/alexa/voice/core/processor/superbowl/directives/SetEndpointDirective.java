package com.amazon.alexa.voice.core.processor.superbowl.directives;

import com.amazon.alexa.voice.core.internal.util.Preconditions;
import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This directive is for the server to set the endpoint URL to be connected to.
 */
public final class SetEndpointDirective extends SuperbowlDirective {
    /**
     * NAMESPACE and NAME go to the base builder and identify this directive.
     */
    public static final String NAMESPACE = "System";

    public static final String NAME = "SetEndpoint";

    private final String endpoint;

    /** Factory to create {@link SetEndpointDirective} from a {@link JSONObject} */
    public static final class Factory extends DirectiveBaseFactory<SetEndpointDirective> {

        @Override
        public SetEndpointDirective create(JSONObject directive, ContentProvider contentProvider)
                throws JSONException {
            // endpoint is required; getString throws JSONException when it or payload is missing.
            // The value is passed on as-is, with no check that it is a URL.
            return new Builder()
                    .endpoint(directive.getJSONObject("payload").getString("endpoint"))
                    .dialogRequestId(getDialogRequestId(directive))
                    .messageId(getMessageId(directive))
                    .build();
        }
    }

    /**
     * A builder to construct a {@link SetEndpointDirective}
     */
    public static final class Builder extends SuperbowlDirective.Builder<SetEndpointDirective> {
        /**
         * Package-private so the directive constructor can read it directly from the builder.
         */
        String endpoint;

        public Builder() {
            super(NAMESPACE, NAME);
        }

        /**
         * Set the endpoint.
         * @param endpoint to set.
         * @return The current builder instance (allows call chaining).
         */
        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public SetEndpointDirective build() {
            // Required because equals and hashCode dereference endpoint. An empty string still
            // passes.
            Preconditions.notNull(endpoint, "endpoint == null");
            return new SetEndpointDirective(this);
        }
    }

    /**
     * Creates a Directive state object.
     *
     * @param builder Builder with setter methods used to populate this object's attributes.
     */
    SetEndpointDirective(Builder builder) {
        super(builder);
        this.endpoint = builder.endpoint;
    }

    /**
     * Returns a String object containing the endpoint value associated with this directive.
     *
     * @return The endpoint value String.
     */
    public String getEndpoint() {
        return endpoint;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SetEndpointDirective.class != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        SetEndpointDirective that = (SetEndpointDirective) o;
        // Non-null is guaranteed by the check in build, so no null guard is needed here.
        return endpoint.equals(that.endpoint);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + endpoint.hashCode();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "SetEndpointDirective{" +
                "messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                ", endpoint='" +
                endpoint + '\'' +
                '}';
    }
}
