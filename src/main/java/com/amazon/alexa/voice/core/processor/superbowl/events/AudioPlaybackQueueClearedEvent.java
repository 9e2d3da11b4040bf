/*
 * Represents an AudioPlayer event that has no payload fields of its own. The Builder fixes the
 * namespace and name, and build() creates the event without checking anything. All state lives in
 * the SuperbowlEvent base.
 */
package com.amazon.alexa.voice.core.processor.superbowl.events;

import androidx.annotation.NonNull;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * The {@code PlaybackQueueCleared} {@link SuperbowlEvent event} of the AudioPlayer interface.
 */
@SuppressWarnings("WeakerAccess")
public final class AudioPlaybackQueueClearedEvent extends SuperbowlEvent {
    /**
     * The constructor supplies the fixed namespace and name, so callers set only what the base
     * builder exposes.
     */
    public static final class Builder extends SuperbowlEvent.Builder<AudioPlaybackQueueClearedEvent> {
        public Builder() {
            super("AudioPlayer", "PlaybackQueueCleared");
        }

        @NonNull
        @Override
        public AudioPlaybackQueueClearedEvent build() {
            return new AudioPlaybackQueueClearedEvent(this);
        }
    }

    private AudioPlaybackQueueClearedEvent(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the namespace, name, message id and dialog request id, because the event holds
        // nothing else.
        return "AudioPlaybackQueueClearedEvent{" +
                "namespace='" + getNamespace() + '\'' +
                ", name='" + getName() + '\'' +
                ", messageId='" + getMessageId() + '\'' +
                ", dialogRequestId='" + getDialogRequestId() + '\'' +
                '}';
    }
}
