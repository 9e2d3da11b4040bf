/*
 * Represents a PlaybackController event without payload fields of its own. The Builder supplies
 * the fixed namespace and name, and build() creates the event directly.
 */
package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * The {@code PlayCommandIssuedEvent} is sent when a play command was issued on the device.
 */
@SuppressWarnings("WeakerAccess")
public final class PlayCommandIssuedEvent extends SuperbowlEvent {

    /**
     * This class adds nothing to the base builder except the namespace and name passed here.
     */
    public static final class Builder extends SuperbowlEvent.Builder<PlayCommandIssuedEvent> {
        public Builder() {
            super("PlaybackController", "PlayCommandIssued");
        }

        @NonNull
        @Override
        public PlayCommandIssuedEvent build() {
            return new PlayCommandIssuedEvent(this);
        }
    }

    private PlayCommandIssuedEvent(@NonNull PlayCommandIssuedEvent.Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public String toString() {
        // Only the namespace and name appear here; the message and dialog request ids are left
        // out.
        return "PlayCommandIssuedEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }
}
