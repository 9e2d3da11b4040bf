package com.amazon.alexa.voice.core;

/**
 * Handles directives coming from the voice service.
 */
public interface VoiceResponder {
    /**
     * Handles one directive. The responder must end by calling {@link Consumable#accept()} when the
     * directive was handled or {@link Consumable#reject(Throwable)} when it failed.
     *
     * @param r the directive being handled
     */
    void respond(Consumable<Directive> r);
}
