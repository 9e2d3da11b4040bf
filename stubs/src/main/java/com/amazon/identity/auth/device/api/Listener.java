/*
 * Stand-in for the sign-in library's result listener (com.amazon.identity.auth.device.api.Listener),
 * which is not served.
 */
package com.amazon.identity.auth.device.api;

/**
 * Receives the result of a sign-in call.
 *
 * @param <T> the success result
 * @param <U> the error
 */
public interface Listener<T, U> {
    /** Called with the result when the call succeeds. */
    void onSuccess(T result);

    /** Called with the error when the call fails. */
    void onError(U error);
}
