/*
 * Represents a PlaybackController event with no payload fields of its own. The Builder fixes the
 * namespace and name, and build() wraps them without validation.
 */
package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * The {@code NextCommandIssuedEvent} is sent when a next command was issued on the device.
 */
@SuppressWarnings("WeakerAccess")
public final class NextCommandIssuedEvent extends SuperbowlEvent {

    /**
     * The namespace and name passed here are the only values this class adds to the base builder.
     */
    public static final class Builder extends SuperbowlEvent.Builder<NextCommandIssuedEvent> {
        public Builder() {
            super("PlaybackController", "NextCommandIssued");
        }

        @NonNull
        @Override
        public NextCommandIssuedEvent build() {
            return new NextCommandIssuedEvent(this);
        }
    }

    private NextCommandIssuedEvent(@NonNull NextCommandIssuedEvent.Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public String toString() {
        // Unlike the AudioPlayer events, this prints only the namespace and name, not the message
        // or dialog request id.
        return "NextCommandIssuedEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }
}
