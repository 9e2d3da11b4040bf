/*
 * Stand-in for the sign-in library's error type (com.amazon.identity.auth.device.AuthError), which is
 * not served. Plain: carries a message.
 */
package com.amazon.identity.auth.device;

/**
 * A failed sign-in call.
 */
public class AuthError extends Exception {
    /**
     * @param message what went wrong
     */
    public AuthError(String message) {
        super(message);
    }
}
