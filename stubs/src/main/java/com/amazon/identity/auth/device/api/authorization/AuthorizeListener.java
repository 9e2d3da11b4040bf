/*
 * Stand-in for the sign-in library's authorize listener
 * (com.amazon.identity.auth.device.api.authorization.AuthorizeListener), which is not served.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/**
 * Receives the outcome of an interactive sign-in.
 */
public interface AuthorizeListener {
    /** The user signed in. */
    void onSuccess(AuthorizeResult result);

    /** The sign-in failed. */
    void onError(AuthError error);

    /** The user left the sign-in without finishing it. */
    void onCancel();
}
