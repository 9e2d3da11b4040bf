package com.amazon.alexa.voice.core.processor.superbowl;

/**
 * Gives the current value of one kind of device context, to be attached to events.
 *
 * @param <T> the kind of context
 */
public interface ContextResolver<T extends Context> {
    /**
     * @return the current context, or null when there is none to send
     */
    T resolve();
}
