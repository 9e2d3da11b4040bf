package com.amazon.alexa.voice.core;

/**
 * Creates instances of a type.
 *
 * @param <T> the type created
 */
public interface Factory<T> {
    /**
     * @return a new instance, never null
     */
    T create();
}
