package com.amazon.alexa.voice.core;

/**
 * A piece of work with no argument and no result, e.g. a callback.
 */
public interface Action {
    /**
     * Runs the action.
     *
     * @throws Exception if the action fails
     */
    void call() throws Exception;
}
