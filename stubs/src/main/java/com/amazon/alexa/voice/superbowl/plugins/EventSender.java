/*
 * Stand-in for the voice SDK's event path, through which its plugins send events to the voice service
 * (part of com.amazon.alexa.voice.superbowl, not served). The app's client implements it.
 */
package com.amazon.alexa.voice.superbowl.plugins;

import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlEvent;

/**
 * Sends an event to the voice service; the answer's directives are handled by the sender.
 */
public interface EventSender {
    /**
     * Queues the event for sending and returns at once.
     *
     * @param event the event
     */
    void sendEvent(SuperbowlEvent event);
}
