package com.amazon.alexa.voice.core.processor.superbowl.events;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * An event representing a request to play the previous item.
 */
public final class PreviousCommandIssuedEvent extends SuperbowlEvent {
    /**
     * Returns a string representation of this event.
     *
     * @return string representation of this event.
     */
    @Override
    public String toString() {
        return "PreviousCommandIssuedEvent{"
                + "namespace='" + getNamespace() + '\''
                + ", name='" + getName() + '\''
                + '}';
    }

    /**
     * Private, so instances come only from Builder.build().
     */
    private PreviousCommandIssuedEvent(PreviousCommandIssuedEvent.Builder builder) {
        super(builder);
    }

    /**
     * Builder for the PreviousCommandIssuedEvent class.
     *
     * @see PreviousCommandIssuedEvent
     */
    public static final class Builder extends SuperbowlEvent.Builder<PreviousCommandIssuedEvent> {
        /**
         * Default constructor for a builder.
         */
        public Builder() {
            // Namespace and name are fixed here and this builder adds no setter for them, so every
            // built event carries this same pair.
            super("PlaybackController", "PreviousCommandIssued");
        }

        @Override
        public PreviousCommandIssuedEvent build() {
            return new PreviousCommandIssuedEvent(this);
        }
    }
}
