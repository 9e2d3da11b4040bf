package com.amazon.alexa.voice.core;

/**
 * Wraps one value being handled, with the outcome reported back to whoever handed it out.
 *
 * @param <T> the type of the wrapped value
 */
public interface Consumable<T> {
    /**
     * @return the wrapped value
     */
    T get();

    /**
     * Reports that the value was handled.
     */
    void accept();

    /**
     * Reports that handling the value failed.
     *
     * @param throwable the cause of the failure
     */
    void reject(Throwable throwable);
}
