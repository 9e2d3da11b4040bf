/*
 * Represents a PlaybackController event that holds no state beyond the SuperbowlEvent base. Its
 * Builder fixes the namespace and name, and build() performs no checks.
 */
package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * The {@code PauseCommandIssuedEvent} is sent when a pause command was issued on the device.
 */
@SuppressWarnings("WeakerAccess")
public final class PauseCommandIssuedEvent extends SuperbowlEvent {

    /**
     * The constructor pins the namespace and name, and no setters add fields.
     */
    public static final class Builder extends SuperbowlEvent.Builder<PauseCommandIssuedEvent> {
        public Builder() {
            super("PlaybackController", "PauseCommandIssued");
        }

        @NonNull
        @Override
        public PauseCommandIssuedEvent build() {
            return new PauseCommandIssuedEvent(this);
        }
    }

    private PauseCommandIssuedEvent(@NonNull PauseCommandIssuedEvent.Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the namespace and name, so two events that differ in message id look
        // identical in logs.
        return "PauseCommandIssuedEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }
}
