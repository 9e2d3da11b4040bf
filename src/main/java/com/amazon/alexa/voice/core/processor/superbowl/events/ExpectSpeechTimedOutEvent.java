/*
 * Represents a SpeechRecognizer event that carries no fields beyond those in the SuperbowlEvent
 * base. The Builder supplies the fixed namespace and name, and build() constructs the event with
 * no validation step.
 */
package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * The {@code ExpectSpeechTimedOut} {@link SuperbowlEvent event} of the SpeechRecognizer interface,
 * sent when expected speech input timed out.
 */
@SuppressWarnings("WeakerAccess")
public final class ExpectSpeechTimedOutEvent extends SuperbowlEvent {
    /**
     * No setters are declared here, so only inherited builder settings reach the event.
     */
    public static final class Builder extends SuperbowlEvent.Builder<ExpectSpeechTimedOutEvent> {
        public Builder() {
            super("SpeechRecognizer", "ExpectSpeechTimedOut");
        }

        @NonNull
        @Override
        public ExpectSpeechTimedOutEvent build() {
            return new ExpectSpeechTimedOutEvent(this);
        }
    }

    private ExpectSpeechTimedOutEvent(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the base identifiers, including the message and dialog request ids, since these
        // are the event's whole state.
        return "ExpectSpeechTimedOutEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                '}';
    }
}
